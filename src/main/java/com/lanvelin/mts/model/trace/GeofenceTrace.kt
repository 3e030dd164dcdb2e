/*
 * Wraps a GeofencingEvent in a location trace and queues it through TraceQueue when push is
 * called. Like the other traces, its getTrace adds app version and device on sequence 0 and the
 * battery level on every tenth sequence.
 */
package com.lanvelin.mts.model.trace

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.geofencing.model.GeofencingEvent
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Utils

class GeofenceTrace : LocationTrace {
    @SerializedName("event")
    var event: GeofencingEvent

    constructor(context: Context, event: GeofencingEvent) : super(context, null) {
        this.event = event
    }

    override fun push(context: Context) {
        TraceQueue.enqueue(getTrace(context), context)
    }

    override fun getTrace(context: Context): Trace {
        // Unlike EventTrace, no mtsTrackId is copied onto this trace.
        var trace = Trace(JsonUtil.jsonify(this), true, this.seq, this.tis, 0L, false, 0.0F)
        if (trace.seq == 0L) {
            this.app_ver = MTSServicePrefs.getInstance(context).appVersion
            this.device = Utils.getAndroidDeviceModel()
        }
        trace.distance = MTSServicePrefs.getInstance(context).distance
        this.distance = MTSServicePrefs.getInstance(context).distance
        // Sequence numbers 0, 10, 20 and so on get a battery reading; 7 does not.
        if (trace.seq % 10 == 0L)
            this.battery = Utils.getBatteryLevel(context)
        return trace
    }
}
