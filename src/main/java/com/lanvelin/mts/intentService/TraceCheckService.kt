/*
 * Background worker that asks the server which trace sequence numbers are missing for the current
 * track and records the answer locally. Each intent must pass three gates first: tracking must be
 * running or the track's queue non-empty, a network connection must exist, and the access token
 * must be unexpired, otherwise a token refresh is started. It then derives a sequence range from
 * DBManager's processed sequences and hands it to TraceLoader with the device id, stis and the
 * current time. On a successful reply the same range and the reported gaps go to
 * DBManager.updateMissing.
 */
package com.lanvelin.mts.intentService

import android.app.IntentService
import android.content.Intent
import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.listener.TraceCheckListener
import com.lanvelin.mts.loader.TraceLoader
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.MTSServicePrefs.Companion.getInstance
import com.lanvelin.mts.utils.Tracer.debug
import com.lanvelin.mts.utils.Utils
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

class TraceCheckService : IntentService(TAG) {
    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    private lateinit var prefs: MTSServicePrefs
    override fun onCreate() {
        super.onCreate()
        prefs = getInstance(applicationContext)
    }

    override fun onHandleIntent(intent: Intent?) {
        debug(TAG, " onHandleIntent  ")
        // The service exits here only when MTS is not running and the track's queue is also empty;
        // a running tracker always continues.
        if (!Utils.isMTSRunning(applicationContext)) {
            if (TraceQueue.isEmpty(getInstance(applicationContext).mtsTrackId ?: "")) {
                stopSelf()
                return
            }
        }
        if (!Utils.isConnectionAvailable(applicationContext)) {
            stopSelf()
            return
        }
        // An expired token stops this run after starting the token service, so no check is made
        // with stale credentials.
        if (Utils.isTokenExpired(prefs.mAccessToken)) {
            Utils.startTokenService(applicationContext)
            stopSelf()
            return
        }
        val mtsDeviceID: String? = prefs.mtsDeviceID
        val processedSequences = DBManager.getProcessedSequences(getInstance(this).mtsTrackId?:"")
        // The two first values may arrive in either order. Example: 120 and 45 give min 45 and max
        // 120.
        val min: Long =
            min(processedSequences.first.first, processedSequences.second.first)
        val max: Long =
            max(processedSequences.first.first, processedSequences.second.first)
        val stis = processedSequences.first.second
        val cts = Calendar.getInstance().timeInMillis
        val appName = prefs.appName
        // A max of 0 skips the server check, and with it any call to updateMissing.
        if (max != 0L) TraceLoader.checkMissingSequence(
            applicationContext, mtsDeviceID ?: "",
            stis, cts, appName, min, max,
            object : TraceCheckListener {
                override fun onTraceCheck(
                    missing_sequence_numbers: List<Long>?,
                    success: Boolean,
                ) {
                    if (success) {
                        debug(
                            TAG,
                            "onHandleIntent " + JsonUtil.jsonify(
                                missing_sequence_numbers
                            )
                        )
                        // min and max captured above are reused here, so the missing numbers are
                        // applied to the same range that was sent.
                        DBManager.updateMissing(missing_sequence_numbers?.toMutableList(), min, max, getInstance(this@TraceCheckService).mtsTrackId?:"")
                    }
                }
            })
    }

    companion object {
        internal val TAG: String = "MTS_TraceCheckService"
    }
}
