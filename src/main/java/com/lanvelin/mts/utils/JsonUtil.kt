/*
 * Shares one Gson instance for writing objects as JSON and reading them back. Reading logs and
 * swallows parse errors and returns null, so callers must handle a null result.
 */
package com.lanvelin.mts.utils

import com.google.gson.Gson

object JsonUtil {
    private const val TAG = "MTS_JsonUtil"
    private val gson = Gson()

    /**
     * Null for null or unreadable text.
     */
    fun objectify(json: String?, type: Class<*>): Any? {
        return try {
            gson.fromJson(json ?: return null, type)
        } catch (e: Exception) {
            Tracer.debug(TAG, "objectify ${e.message}")
            null
        }
    }

    fun jsonify(any: Any?): String = gson.toJson(any)
}
