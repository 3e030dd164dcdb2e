/*
 * Maps the SDK's string error codes to readable messages. The codes are public constants, while
 * the messages sit in a private mutable map that the init block fills when the object is first
 * initialized, so a message can only be read through getError.
 */
package com.lanvelin.mts

object  ErrorConfig {

    /**
     * Keyed by the code constants below. Only init writes to it, so after initialization it holds
     * eleven entries.
     */
    private val SDK_ERRORS = mutableMapOf<String, String>()
    const val PERMISSIONS_ERROR: String = "2500"
    const val MTS_INIT_ERROR: String = "2501"
    const val PARAM_MISSING: String = "2502"
    const val DB_INIT_ERROR: String = "2503"
    const val ACCESS_TOKEN_EXPIRED: String = "2504"
    const val MTS_NOT_RUNNING: String = "2505"
    const val GEO_JSON_ERROR_CODE: String = "2506"
    const val START_GEOFENCE_ERROR_CODE: String = "2507"
    const val CHECK_GEOFENCE_STATUS_ERROR_CODE: String = "2508"
    const val ABORT_GEOFENCE_ERROR_CODE: String = "2509"
    const val FLUSH_GEOFENCE_ERROR_CODE: String = "2510"
    const val FLUSH_TRACES_ERROR_CODE: String = "2511"

    init {
        SDK_ERRORS[PERMISSIONS_ERROR] = "Mandatory Permissions not provided"
        SDK_ERRORS[MTS_INIT_ERROR] ="MTS INIT Not called! MTS Device ID is Empty"
        SDK_ERRORS[PARAM_MISSING] = "Mandatory Parameter is missing in request"
        SDK_ERRORS[ACCESS_TOKEN_EXPIRED] = "Access Token is Expired"
        SDK_ERRORS[MTS_NOT_RUNNING] = "MTS service not running. Please start MTS service before starting geofencing"
        SDK_ERRORS[GEO_JSON_ERROR_CODE] = "Wrong GeoJSON format is passed as parameter"
        SDK_ERRORS[START_GEOFENCE_ERROR_CODE] = "Geofence start failed. Please try again"
        SDK_ERRORS[CHECK_GEOFENCE_STATUS_ERROR_CODE] = "Geofence status check failed. Please try again"
        SDK_ERRORS[ABORT_GEOFENCE_ERROR_CODE] ="Geofence abort failed. Please try again"
        SDK_ERRORS[FLUSH_GEOFENCE_ERROR_CODE] = "Geofence data flush failed. Please try again"
        SDK_ERRORS[FLUSH_TRACES_ERROR_CODE] = "Traces data flush failed. Please try again"
    }

    /**
     * Plain map lookup. For example, getError("2505") yields the not-running message, while
     * DB_INIT_ERROR, which init never adds, or any unknown code yields null.
     */
    fun getError(code: String): String? {
        return SDK_ERRORS[code]
    }

}
