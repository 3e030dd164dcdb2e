/*
 * Bridges JavaScript calls to the MTS tracking and geofencing layer. Each @ReactMethod checks or
 * parses its arguments and calls into MTS, then either settles its Promise itself (true, a
 * callback value, or an ErrorConfig code and message) or passes the Promise to MTS to settle.
 * Construction initialises the database and records the React context both in the companion field
 * and in ContextHolder. The lifecycle callbacks set ContextHolder again on resume and clear it on
 * destroy. startGeofence is the most guarded path: it checks the GeoJSON, then needs a running
 * MTSService, an unexpired token, the mandatory permissions and a registered device ID before it
 * starts geofencing.
 */
package com.lanvelin

import android.util.Log

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.gson.Gson
import com.lanvelin.mts.ErrorConfig
import com.lanvelin.mts.MTS
import com.lanvelin.mts.MTSService
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.geofencing.model.GeoJsonData
import com.lanvelin.mts.geofencing.model.GeofencingRequestData
import com.lanvelin.mts.geofencing.singleton.ContextHolder
import com.lanvelin.mts.geofencing.utils.ServiceUtils
import com.lanvelin.mts.model.config.InitRequest
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.model.trace.NewEvent
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Utils

import java.util.UUID

class PlatformCoreosMtsSdkModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    companion object {
        private const val TAG = "PlatformCoreOS_sdk_MTS_GEOFENCING_LOG::"

        /**
         * Shared through the companion, so each newly constructed module replaces the context that
         * earlier instances stored.
         */
        var mReactContext: ReactApplicationContext? = null
    }

    override fun getName(): String {
        return "PlatformCoreosMtsSdk"
    }

    init {
        // Runs during construction, so the database is set up before any bridged method on this
        // instance can be called.
        DBManager.initDatabase(reactApplicationContext)
        mReactContext = reactContext
        // Registering here is what makes onHostResume and onHostDestroy below get called at all.
        reactContext.addLifecycleEventListener(this)
        ContextHolder.reactContext = reactContext
    }

     override fun onHostPause() {
    }

    override fun onHostResume() {
        // Reassigned on every resume, so ContextHolder holds a context again even after
        // onHostDestroy has set it to null.
        ContextHolder.reactContext = reactApplicationContext
    }

     override fun onHostDestroy() {
        ContextHolder.reactContext = null
    }

    @ReactMethod
    fun initMTS(initRequest: String, promise: Promise) {
        // A null request, or one whose checkForFields() returns false, is rejected with
        // PARAM_MISSING; otherwise MTS.init receives the promise and settles it.
        val request =
            JsonUtil.objectify(initRequest, InitRequest::class.java) as InitRequest?
        if (request != null && request.checkForFields()) {
            MTS.init(reactApplicationContext, request, promise)
        } else {
            promise.reject(ErrorConfig.PARAM_MISSING, ErrorConfig.getError(ErrorConfig.PARAM_MISSING))
        }
    }

    @ReactMethod
    fun stopMTS(promise: Promise) {
        MTS.stop(reactApplicationContext)
        // Resolves true as soon as MTS.stop returns, so the caller learns nothing about how the
        // stop went.
        promise.resolve(true)
    }

    @ReactMethod
    fun refreshAccessToken(token: String, promise: Promise) {
        try {
            MTS.refreshTokenAndStartMTS(reactApplicationContext, token)
            promise.resolve(true)
        } catch (e: Exception) {
            // The exception itself goes to JavaScript, not an ErrorConfig code as the geofence
            // methods use.
            promise.reject(e)
        }
    }

    @ReactMethod
    fun pushEvent(eventName: String, data: String, promise: Promise) {
        // The promise is passed through, so MTS.publishEvent decides when and how it settles.
        MTS.publishEvent(
            context = reactApplicationContext,
            event = NewEvent(eventName, data),
            promise = promise,
        )
    }

    @ReactMethod
    private fun startMTS(reqBody: String, promise: Promise) {
        // Same validation as initMTS, but against StartRequest, and MTS.start settles the promise.
        val request =
            JsonUtil.objectify(reqBody, StartRequest::class.java) as StartRequest?
        if (request != null && request.checkForFields()) {
            MTS.start(reactApplicationContext, request, promise)
        } else {
            promise.reject(ErrorConfig.PARAM_MISSING, ErrorConfig.getError(ErrorConfig.PARAM_MISSING))
        }
    }


    @ReactMethod
    fun startGeofence(
        accessToken: String,
        geofenceRef: String?,
        abortExisting: Boolean,
        geoJSON: String,
        meta: String?,
        promise: Promise,
    ) {

        // Checked before a reference is generated or parsing is tried, so "" or "   " fails with
        // PARAM_MISSING, not GEO_JSON_ERROR_CODE.
        if (geoJSON.isBlank()) {
            promise.reject(ErrorConfig.PARAM_MISSING, ErrorConfig.getError(ErrorConfig.PARAM_MISSING))
            return
        }

        // A missing or blank reference gets a random one
        val geofenceRefLocal = if (geofenceRef.isNullOrBlank()) {
            UUID.randomUUID()?.toString()
        } else {
            geofenceRef
        }

        Log.d(TAG, "geofenceRef - $geofenceRef")
        Log.d(TAG, "geofenceRefLocal - $geofenceRefLocal")

        // Any exception while building the request, such as Gson failing on the text "{", becomes
        // GEO_JSON_ERROR_CODE; a null meta is sent as an empty string.
        val geofencingRequestData = try {
            GeofencingRequestData(
                geofenceRef = geofenceRefLocal ?: "",
                abortExisting = abortExisting,
                geoJSON = Gson().fromJson(geoJSON, GeoJsonData::class.java),
                meta = meta ?: "",
                accessToken = accessToken
            )
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(ErrorConfig.GEO_JSON_ERROR_CODE, ErrorConfig.getError(ErrorConfig.GEO_JSON_ERROR_CODE))
            return
        }


        // The checks run in a fixed order and only the first failure is reported: with the service
        // stopped and the token expired, the caller gets MTS_NOT_RUNNING.
        if (!ServiceUtils.isServiceRunning(reactApplicationContext, MTSService::class.java)) {
            promise.reject(ErrorConfig.MTS_NOT_RUNNING, ErrorConfig.getError(ErrorConfig.MTS_NOT_RUNNING))
        } else if (Utils.isTokenExpired(accessToken)) {
            Log.d(
                "${TAG}::", "ACCESS_TOKEN_EXPIRED expired"
            )
            promise.reject(ErrorConfig.ACCESS_TOKEN_EXPIRED, ErrorConfig.getError(ErrorConfig.ACCESS_TOKEN_EXPIRED))
        } else if (!Utils.checkForMandatoryPermissions(reactApplicationContext)) {
            Log.d("MTS_GEOFENCING_LOG::", "PERMISSIONS_ERROR")
            promise.reject(ErrorConfig.PERMISSIONS_ERROR, ErrorConfig.getError(ErrorConfig.PERMISSIONS_ERROR))
        } else {

            Log.d(TAG, "checkForMandatoryPermissions")

            // Registration is judged from the device ID saved in MTSServicePrefs; if that check
            // fails, the reply is MTS_INIT_ERROR.
            if (!Utils.checkForRegistration(
                    MTSServicePrefs.getInstance(
                        reactApplicationContext
                    ).mtsDeviceID
                )
            ) {
                Log.d("MTS_GEOFENCING_LOG::", "MTS_INIT_ERROR")
                promise.reject(ErrorConfig.MTS_INIT_ERROR, ErrorConfig.getError(ErrorConfig.MTS_INIT_ERROR))
            } else {

                Log.d(TAG, "checkForRegistration")

                try {
                    // The promise resolves only when the callback runs, with the reference it
                    // supplies; the catch below sees only exceptions thrown while this call itself
                    // runs.
                    MTS.startGeofencingService(
                        reactApplicationContext,
                        geofencingRequestData
                    ) { geofenceRefValue ->
                        Log.d(TAG, "Started/Returned geofenceRefValue - $geofenceRefValue")
                        promise.resolve(geofenceRefValue)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    promise.reject(ErrorConfig.START_GEOFENCE_ERROR_CODE, ErrorConfig.getError(ErrorConfig.START_GEOFENCE_ERROR_CODE))
                }
            }
        }
    }


    @ReactMethod
    fun abortGeofence(geofenceRef: String, promise: Promise) {
        Log.d(TAG, "abortGeofence called")

        try {
            // A throw from MTS.abortGeofence is reported as ABORT_GEOFENCE_ERROR_CODE instead of
            // reaching JavaScript.
            MTS.abortGeofence(reactApplicationContext, geofenceRef, promise)
            promise.resolve(true)
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(ErrorConfig.ABORT_GEOFENCE_ERROR_CODE, ErrorConfig.getError(ErrorConfig.ABORT_GEOFENCE_ERROR_CODE))
        }
    }

    @ReactMethod
    fun checkGeofenceStatus(geofenceRef: String, promise: Promise) {
        Log.d(TAG, "checkGeofenceStatus called")

        try {
            // The status arrives through the callback, which resolves the promise; the catch
            // covers only exceptions thrown before the call returns.
            MTS.checkGeofenceStatus(
                mContext = reactApplicationContext,
                geofenceRef = geofenceRef,
            ) { status ->
                Log.d("$TAG" + "checkStatus", "Status: $status")
                promise.resolve(status)

            }

        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(ErrorConfig.CHECK_GEOFENCE_STATUS_ERROR_CODE, ErrorConfig.getError(ErrorConfig.CHECK_GEOFENCE_STATUS_ERROR_CODE))
        }
    }

    @ReactMethod
    fun flushGeofenceData(promise: Promise) {
        Log.d(TAG, "flushGeofenceData called")

        try {
            MTS.flushGeofenceData(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(ErrorConfig.FLUSH_GEOFENCE_ERROR_CODE, ErrorConfig.getError(ErrorConfig.FLUSH_GEOFENCE_ERROR_CODE))
        }
    }

    @ReactMethod
    fun flushTracesData(promise: Promise) {
        Log.d(TAG, "flushMtsTracesData called")

        try {
            // Unlike flushGeofenceData, this call takes no context.
            MTS.flushTracesData()
            promise.resolve(true)
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject(ErrorConfig.FLUSH_TRACES_ERROR_CODE, ErrorConfig.getError(ErrorConfig.FLUSH_TRACES_ERROR_CODE))
        }
    }
}
