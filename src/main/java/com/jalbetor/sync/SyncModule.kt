/*
 * Exposes startSyncManager and stopSyncManager to React Native under the name NativeSyncManager.
 * startSyncManager replaces each null argument with the same default the service uses, then starts
 * SyncManagerService as a foreground service. stopSyncManager stops the service, and the service's
 * onDestroy then ends the repeating sync loop.
 */
package com.jalbetor.sync

import android.content.Intent
import androidx.core.content.ContextCompat
import com.lanvelin.mts.utils.Tracer
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SyncModule(private val mReactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(mReactContext) {
    companion object {
        const val MODULE_NAME = "NativeSyncManager"
        private const val TAG = "JalbeTorModuleSyncModule"
    }

    @ReactMethod
    fun startSyncManager(interval: Double?, notifTitle: String?, notifText: String?) {
        Tracer.debug(TAG, "startSyncManager $interval")
        val intent = Intent(mReactContext, SyncManagerService::class.java)
        // Interval is in milliseconds and is stored as a Double to match the service's
        // getDoubleExtra read.
        intent.putExtra("interval", interval ?: 10000.0)
        intent.putExtra("ntext", notifText ?: "Syncing Events & Files")
        intent.putExtra("ntitle", notifTitle ?: "Dispatch Sync Manager")
        // Calling this while the service runs delivers a new start command, which replaces the
        // interval and the notification but keeps a single loop.
        ContextCompat.startForegroundService(mReactContext, intent)
    }

    @ReactMethod
    fun stopSyncManager() {
        mReactContext.stopService(Intent(mReactContext, SyncManagerService::class.java))
    }

    override fun getName(): String {
        return MODULE_NAME
    }

}
