/*
 * Sends queued traces for the current track over MQTT, one batch per intent. Without a device id
 * or certificate it switches the stored sync mode to REST and stops; it also stops when nothing is
 * unsynced or there is no network. Each fetched batch is split into traces to send and traces to
 * delete. The deletions happen at once, and the rest are published through MqttLoader. A
 * successful publish dequeues the batch and starts the service again for the next batch. A failed
 * one only raises the attempt count.
 */
package com.lanvelin.mts.intentService

import android.app.IntentService
import android.content.Intent
import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.listener.MTSMqttListener
import com.lanvelin.mts.loader.MqttLoader
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.utils.Config.SyncMode
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.MTSServicePrefs.Companion.getInstance
import com.lanvelin.mts.utils.Tracer.debug
import com.lanvelin.mts.utils.Utils
import java.util.ArrayList

class TraceMqttService : IntentService(TAG) {
    private lateinit var prefs: MTSServicePrefs
    /**
     * Assigned in onCreate together with prefs, before any intent is handled.
     */
    private lateinit var mqttLoader: MqttLoader

    init {
        debug(TAG, " TraceMqttService  ")
    }

    override fun onCreate() {
        super.onCreate()
        prefs = getInstance(applicationContext)
        mqttLoader = MqttLoader.getInstance(applicationContext)
    }

    override fun onHandleIntent(intent: Intent?) {
        debug(TAG, " onHandleIntent  ")
        val mtsDeviceID: String? = prefs.mtsDeviceID
        if (Utils.isEmpty(mtsDeviceID) || !Utils.isCertificatePresent(
                applicationContext,
                mtsDeviceID
            )
        ) {
            // Without a device certificate MQTT cannot be used, so fall back to REST
            val config: ConfigData = prefs.config
            config.mode = SyncMode.REST.ordinal
            prefs.config = config
            debug(TAG, "onHandleIntent returning")
            return
        }

        if (DBManager.getUnsyncedEventsSize(getInstance(this).mtsTrackId?:"") == 0L) {
            debug(TAG, " onHandleIntent  DISCONNECTING")
            return
        }
        if (!Utils.isConnectionAvailable(applicationContext)) {
            debug(TAG, " onHandleIntent  DISCONNECTING")
            return
        }
        debug(TAG, "onHandleIntent Fetching BATCH....")
        val config: ConfigData = getInstance(applicationContext).config
        // The configured mode, MQTT as this service's mode, and retriesBeforeFallback are all
        // passed to TraceQueue.fetch along with the batch size.
        val traces: List<Trace>? = TraceQueue.fetch(
            config.batchSize,
            ConfigData.getSyncMode(config.mode), SyncMode.MQTT,
            config.retriesBeforeFallback, getInstance(this).mtsTrackId?:""
        )
        if (traces == null || traces.isEmpty()) {
            return
        }
        debug(TAG, "onHandleIntent batch size " + traces.size)
        val deleteList: MutableList<Trace> = ArrayList()
        val sendList: MutableList<Trace> = ArrayList()
        // Traces without a timestamp or already expired are dropped instead of sent
        for (trace in traces) {
            if (trace.ts != null && trace.ts != 0L && !Utils.isTraceExpired(trace.ts)) {
                sendList.add(trace)
            } else {
                deleteList.add(trace)
            }
        }
        // Dropped traces are deleted before publishing, so they are gone even if the publish below
        // fails.
        DBManager.deleteBatch(deleteList)
        if (sendList.size > 0) {
            val events =
                Utils.getEventsFromTraces(sendList, SyncMode.MQTT)
            mqttLoader.publish(events, object : MTSMqttListener {
                override fun onPublish(status: Boolean) {
                    if (status) {
                        TraceQueue.dequeue(sendList)
                        // Restarting fetches the next batch. The chain ends once
                        // getUnsyncedEventsSize returns 0, the connection is lost, or fetch
                        // returns nothing.
                        startService(Intent(applicationContext, TraceMqttService::class.java))
                    } else {
                        // On failure the traces stay queued with a higher attempt count, and no
                        // restart is made from here.
                        TraceQueue.increaseAttempt(sendList)
                    }
                }
            }
            )
        } else {
            // When every trace in the batch was deleted, nothing is published, but the service
            // still restarts to fetch the next batch.
            startService(Intent(applicationContext, TraceMqttService::class.java))
        }
        debug(TAG, " onHandleIntent  FINISH")
    }

    companion object {
        private val TAG = "MTS_TraceMqttService"
    }
}
