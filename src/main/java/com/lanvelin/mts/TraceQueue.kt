/*
 * Provides a thin facade over DBManager for stored traces. Traces are inserted, fetched in
 * batches, have their attempt counts raised, and are marked processed. fetch picks which database
 * batch to read from the sync mode together with the mode of the worker that is asking.
 */
package com.lanvelin.mts

import android.content.Context
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.utils.Config
import com.lanvelin.mts.utils.Tracer

object TraceQueue {
    private const val TAG = "MTS_TraceQueue"
        fun enqueue(trace: Trace?, context: Context) {
            // A null trace is ignored silently, so nothing is written.
            if (trace == null) return
            Tracer.debug(TAG, " enqueue  ")
            DBManager.insert(trace, context)
        }

        fun dequeue(traceList: List<Trace>) {
            DBManager.markProcessed(traceList)
        }


    fun fetch(batchSize: Int?, syncMode: Config.SyncMode, workerMode: Config.SyncMode, retriesBeforeFallback: Int, mtsTrackId: String): List<Trace> {
        // When no batch size is given, one trace is read at a time.
        val size = batchSize ?: 1

        return when (syncMode) {
            // In hybrid mode each worker gets its own batch query, and both queries take the retry
            // count before falling back.
            Config.SyncMode.HYBRID -> {
                when (workerMode) {
                    Config.SyncMode.MQTT -> DBManager.getMqttBatch(size, retriesBeforeFallback, mtsTrackId)
                    else -> DBManager.getRestBatch(size, retriesBeforeFallback, mtsTrackId)
                }
            }
            Config.SyncMode.MQTT -> {
                DBManager.getBatch(size, mtsTrackId)
            }
            else -> {
                when (workerMode) {
                    // Outside hybrid and MQTT modes, an MQTT worker gets an empty list, so only
                    // the other worker reads traces.
                    Config.SyncMode.MQTT -> arrayListOf()
                    else -> DBManager.getBatch(size, mtsTrackId)
                }
            }
        }
    }


        fun isEmpty(trackId: String?): Boolean {

                // A null track id is looked up as an empty string instead of failing.
                val empty = DBManager.getSize(trackId ?:"") == 0L
                Tracer.debug(TAG, "isEmpty $empty")
                return empty
        }

        fun getUnsyncedCount(mtsTrackId: String): Long {
            val pendingEvents = DBManager.getUnsyncedEventsSize(mtsTrackId)
            Tracer.debug(TAG, "Pending events count $pendingEvents")
            return pendingEvents
        }


        fun clearAll() {
            DBManager.clearAll()
        }

        fun increaseAttempt(batch: List<Trace>) {
            DBManager.increaseAttempt(batch)
        }
}
