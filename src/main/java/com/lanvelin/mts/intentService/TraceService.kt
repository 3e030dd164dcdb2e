/*
 * Uploads locally queued traces to the server over REST, one batch per handled intent, and keeps
 * the loop going by restarting itself. Each run checks that the current track id has unsynced
 * events, that a connection exists and that the access token is still valid. It then pulls a batch
 * from TraceQueue, deletes stale entries and passes the rest to TraceLoader. The send callback
 * either dequeues the batch or counts a failed attempt, then starts the service again unless the
 * HTTP failure count has reached the configured limit. An expired token hands control to the token
 * service instead.
 */
package com.lanvelin.mts.intentService

import android.app.IntentService
import android.content.Intent

import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.listener.TraceListener
import com.lanvelin.mts.loader.TraceLoader
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.utils.Config
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils

class TraceService : IntentService(TAG) {

    companion object {
        internal const val TAG = "MTS_TraceService"
    }

    /**
     * Set in onCreate, which the framework runs before any onHandleIntent, so the send callback
     * below can read it directly.
     */
    internal lateinit var prefs: MTSServicePrefs

    override fun onCreate() {
        super.onCreate()
        prefs = MTSServicePrefs.getInstance(applicationContext)
    }

    override fun onHandleIntent(intent: Intent?) {
        Tracer.debug(TAG, " onHandleIntent  ")

        // A missing track id is looked up as an empty string; when nothing is pending, or there is
        // no connection, the run ends without rescheduling.
        if (DBManager.getUnsyncedEventsSize(
                MTSServicePrefs.getInstance(this).mtsTrackId.orEmpty()
            ) != 0L
        ) {
            if (Utils.isConnectionAvailable(applicationContext)) {
                //if token is not expired
                if (!Utils.isTokenExpired(prefs.mAccessToken)) {
                    val config = prefs.config
                    val unsyncedData = TraceQueue.fetch(
                        config.batchSize,
                        ConfigData.getSyncMode(config.mode),
                        Config.SyncMode.REST,
                        config.retriesBeforeFallback,
                        MTSServicePrefs.getInstance(this).mtsTrackId.orEmpty()
                    )
                    if (!unsyncedData.isNullOrEmpty()) {
                        val expiredTraces: ArrayList<Trace> = ArrayList()
                        val validData: ArrayList<Trace> = ArrayList()
                        //check is expired or not
                        for (trace in unsyncedData) {
                            val ts = trace.ts
                            // A trace is valid only with a non-null, non-zero timestamp that
                            // Utils.isTraceExpired does not flag; null or 0 timestamps are treated
                            // like expired ones and deleted below.
                            if (ts != null && ts != 0L && !Utils.isTraceExpired(ts)) {
                                validData.add(trace)
                            } else {
                                expiredTraces.add(trace)
                            }
                        }
                        //delete expired data
                        DBManager.deleteBatch(expiredTraces)

                        //proceed to send valid data
                        if (validData.size > 0) {
                            val eventTraces =
                                Utils.getEventsFromTraces(validData, Config.SyncMode.REST)
                            TraceLoader.sendTrace(
                                applicationContext,
                                eventTraces,
                                object : TraceListener {
                                    // Runs only if TraceLoader actually started the request; if a
                                    // send was already in flight or no track id was stored, no
                                    // callback arrives and the chain of restarts stops here.
                                    override fun onTraceSend(success: Boolean) {
                                        Tracer.debug(TAG, " onTraceSend  $success")
                                        if (success) {
                                            //delete data from db
                                            TraceQueue.dequeue(validData)
                                            //reset the count of HTTP failure
                                            prefs.resetHttpFailureCount()
                                        } else {
                                            TraceQueue.increaseAttempt(validData)
                                            //increase the count of HTTP failure
                                            prefs.increaseHttpFailureCount()
                                        }
                                        // Checked after both outcomes: with a limit of 3, the
                                        // third counted failure resets the count to 0 and does not
                                        // restart, so uploads pause until another intent arrives;
                                        // otherwise the next batch is processed.
                                        if (prefs.httpFailureCount >= prefs.config.httpFailureLimit)
                                            prefs.resetHttpFailureCount()
                                        else
                                            startService(
                                                Intent(
                                                    applicationContext,
                                                    TraceService::class.java
                                                )
                                            )
                                    }
                                })
                        } else {
                            //if valid data is empty
                            startService(Intent(applicationContext, TraceService::class.java))
                        }
                    }
                } else {
                    Utils.startTokenService(applicationContext)
                    this.stopSelf()
                }
            }
        }
    }
}
