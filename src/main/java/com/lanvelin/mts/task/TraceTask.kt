/*
 * Timer job that starts trace syncing, token refresh, trace checks and odometer reporting. When
 * the sync mode is not REST and unsynced events exist, it starts the MQTT sync service. If the
 * token is still valid, it also starts the REST sync service under the same check, plus the trace
 * check service when enabled. An expired token starts the token service instead.
 */
package com.lanvelin.mts.task

import android.content.Context
import android.content.Intent
import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.intentService.TraceCheckService
import com.lanvelin.mts.intentService.TraceMqttService
import com.lanvelin.mts.intentService.TraceService
import com.lanvelin.mts.odometer.Odometer
import com.lanvelin.mts.utils.Config
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils
import java.util.TimerTask

class TraceTask(context: Context) : TimerTask() {
    /**
     * Holding the application context keeps the timer from retaining a shorter-lived context
     * between runs.
     */
    private val mContext: Context = context.applicationContext

    override fun run() {
        val inputData = Utils.getInputData(mContext)
        // Destructuring is positional and the second component is skipped, so reordering the input
        // data's properties changes which flags these variables read.
        val (traceSyncMode, _, isTraceCheckEnabled, isOdometerEnabled) = inputData
        if (Config.SyncMode.REST != traceSyncMode) {
            if (TraceQueue.getUnsyncedCount(MTSServicePrefs.getInstance(mContext).mtsTrackId ?: "")>0) {
                mContext.startService(Intent(mContext, TraceMqttService::class.java))
            }else{
                Tracer.debug(TAG, "run No events to sync")
            }
        }

        if (!Utils.isTokenExpired(mContext)) {
            if (TraceQueue.getUnsyncedCount(MTSServicePrefs.getInstance(mContext).mtsTrackId ?: "")>0) {
                mContext.startService(Intent(mContext, TraceService::class.java))
            }else{
                Tracer.debug(TAG, "run No events to sync")
            }

            if (isTraceCheckEnabled) {
                MTSServicePrefs.getInstance(mContext).setTraceCheckStartTime()
                mContext.startService(Intent(mContext, TraceCheckService::class.java))
            }
        } else {
            Utils.startTokenService(mContext)
        }

        // Both the input flag and the stored config flag must be set. The push time is recorded
        // before the event is sent.
        if (isOdometerEnabled) {
            if (MTSServicePrefs.getInstance(mContext).config.isOdometerEnabled) {
                MTSServicePrefs.getInstance(mContext).setOdometerValuePushTime()
                Odometer.sendDistanceEvent(mContext)
            }
        }
    }

    companion object {
        private const val TAG = "MTS_TraceTask"
    }

}
