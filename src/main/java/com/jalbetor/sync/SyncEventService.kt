/*
 * Runs the JavaScript headless task registered as SYNC_MANAGER each time this service is started,
 * passing the starting intent's extras to the task as its data.
 */
package com.jalbetor.sync

import android.content.Intent
import com.lanvelin.mts.utils.Tracer
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class SyncEventService : HeadlessJsTaskService() {
    companion object {
       private const val TAG = "JalbeTorModuleSyncEventService"
    }
    protected override fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig? {
        Tracer.debug(TAG, "getTaskConfig ")
        val extras = intent.extras
        // An intent without extras still gets an empty map, so the task always receives a data
        // object. The task is given 5000 ms and may run while the app is in the foreground.
        return HeadlessJsTaskConfig("SYNC_MANAGER",
            if (extras != null) Arguments.fromBundle(extras) else Arguments.createMap(),
            5000,  //timeout for the task
            true
        ) //whether the task is allowed to run in the foreground
    }
    
}
