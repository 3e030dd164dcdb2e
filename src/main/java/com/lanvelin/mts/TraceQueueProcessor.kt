/*
 * Runs TraceTask on a timer to send queued traces, and disconnects MQTT on stop.
 */
package com.lanvelin.mts

import android.content.Context
import com.lanvelin.mts.loader.MqttLoader
import com.lanvelin.mts.task.TraceTask
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import java.util.Timer

class TraceQueueProcessor(context: Context) {
    private var mContext: Context = context.applicationContext
    private var timer: Timer? = null
    private var traceTask: TraceTask = TraceTask(mContext)

    fun start() {
        Tracer.debug(TAG, " start  ")
        // A cancelled TimerTask cannot be scheduled again. Each restart therefore cancels the old
        // task and timer and builds a new TraceTask.
        if (timer != null) {
            traceTask.cancel()
            timer!!.cancel()
            timer!!.purge()
        }

        timer = Timer()
        traceTask = TraceTask(mContext)
        val config = MTSServicePrefs.getInstance(mContext).config


        // The first run comes after 100 ms, then the task repeats every dataSendDelay ms.
        timer!!.schedule(
            traceTask,
            100,
            config.dataSendDelay
        )
    }
    fun stop() {
        Tracer.debug(TAG, " stop  ")
        if (timer != null) {
            traceTask.cancel()
            timer!!.cancel()
        }
        // A failed disconnect is printed and swallowed, so stop() still returns normally.
        try {
            MqttLoader.getInstance(mContext).disconnect()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "MTS_TraceQueueProcessor"
    }
}
