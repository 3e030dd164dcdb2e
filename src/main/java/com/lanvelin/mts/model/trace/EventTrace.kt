/*
 * Builds a queued trace that carries a named Event next to the position resolved from the last
 * known fixes. getTrace fills the send-time fields and serialises the object again so they reach
 * the stored data. push hands that result to TraceQueue.
 */
package com.lanvelin.mts.model.trace

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Utils

/**
 * class to create trace for which event is must
 */

class EventTrace : LocationTrace {
    @SerializedName("event")
    var event: Event

    /**
     * Passing a null location makes CompressedLocation look up the latest known fix itself.
     */
    constructor(context: Context, event: Event) : super(context, null) {
        this.event = event
    }

    override fun push(context: Context) {
        TraceQueue.enqueue(getTrace(context),context)
    }

    override fun getTrace(context: Context): Trace {

        // The true flag here differs from plain LocationTrace, which passes false at this
        // position.
        var trace = Trace(JsonUtil.jsonify(this), true, this.seq, this.tis, 0L, false, 0.0F)
        if (trace.seq == 0L) {
            this.app_ver = MTSServicePrefs.getInstance(context).appVersion
            this.device = Utils.getAndroidDeviceModel()
        }
        trace.distance = MTSServicePrefs.getInstance(context).distance
        this.distance = MTSServicePrefs.getInstance(context).distance
        val mtsId = MTSServicePrefs.getInstance(context).mtsTrackId
        mtsId?.let {
            trace.mtsTrackId = mtsId
        }
        if (trace.seq % 10 == 0L)
            this.battery = Utils.getBatteryLevel(context)
        // Serialised last, so the fields set above are in the stored payload.
        trace = trace.copy(data = JsonUtil.jsonify(this))
        return trace
    }
}
