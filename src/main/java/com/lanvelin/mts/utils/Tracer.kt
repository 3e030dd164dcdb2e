/*
 * Writes debug log lines prefixed with the calling thread's name and id, falling back to the bare
 * message if that first attempt throws.
 */
package com.lanvelin.mts.utils

import android.util.Log

object Tracer {
    @JvmStatic
    fun debug(TAG: String, message: String) {
        try {
            Log.d(
                TAG, String.format(
                    "%s(%s)  %s", Thread.currentThread().name, Thread.currentThread().id, message
                )
            )
        } catch (ex: Exception) {
            Log.d(TAG, message)
            ex.printStackTrace()
        }
    }
}
