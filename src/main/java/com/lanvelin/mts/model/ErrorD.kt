package com.lanvelin.mts.model

import com.lanvelin.mts.ErrorConfig

/**
 * Codes and messages for failures that ErrorConfig has no entry for.
 */
object ErrorD {
    const val NO_INTERNET = ErrorConfig.MTS_INIT_ERROR
    const val SERVER_ERROR = "Unable to reach the MTS server"
    const val JSON_ERROR_CODE = ErrorConfig.DB_INIT_ERROR
    const val JSON_ERROR = "Unreadable response from the MTS server"
}
