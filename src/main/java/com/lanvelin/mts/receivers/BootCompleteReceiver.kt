/*
 * Receiver whose onReceive only writes a debug trace entry; it starts and restores nothing itself.
 */
package com.lanvelin.mts.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvelin.mts.utils.Tracer

class BootCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Tracer.debug(TAG, "onReceive ")
    }

    companion object {
        private const val TAG = "MTS_BootCompleteReceiver"
    }
}
