package com.lanvelin.mts.listener

/**
 * Callback for Sync process.
 */
interface TraceListener {
    /**
     * success is true only for HTTP 200 with a non-null body.
     */
    fun onTraceSend(success: Boolean)

}
