/*
 * Turns a CompressedLocation into a numbered trace record. Construction stamps the app name,
 * dispatch id, a timestamp and the next sequence number from MTSServicePrefs. getTrace turns the
 * object into a Trace row whose data is its JSON. push is the path into TraceQueue, and subclasses
 * override both methods to attach an event. Both methods lock the instance, so two threads cannot
 * build the same trace at once.
 */
package com.lanvelin.mts.model.trace

import android.content.Context
import android.location.Location

import com.google.gson.annotations.SerializedName
import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils

import java.util.Calendar

/**
 * class to create trace object
 */

open class LocationTrace : CompressedLocation {
    /**
     * Serialised under the JSON key id as a list, here holding the single stored dspId.
     */
    @SerializedName("id")  private var dispatchID: List<String>?=null
    var app: String="" // application name
    var app_ver: String?=null // application version
    var md: String? = null
    var device: String? = null // device name
    var battery: Float? = null
    var tis : Long=0
    var seq : Long=0


    companion object {
        private val TAG: String = "MTS_LocationTrace"
    }

    constructor(context: Context, location: Location?) : super(context, location) {
        // The class lock keeps timestamps and incremented sequence numbers in step across
        // LocationTrace constructions on different threads, so a later seq never gets an earlier
        // tis.
        synchronized(LocationTrace::class.java) {

            this.app = MTSServicePrefs.getInstance(context).appName ?: ""
            this.dispatchID = listOf(MTSServicePrefs.getInstance(context).dspId)
            tis=Calendar.getInstance().timeInMillis
            seq=MTSServicePrefs.getInstance(context).incrementSeqNumber()
        }
    }
    //getter setter for dispatch_id
    fun getDispatch_id(): List<String>? {
        return dispatchID
    }
    fun setDispatch_id(dspIds: List<String>?) {
        this.dispatchID = dspIds
    }



    @Synchronized
     open fun push(context: Context) {
        Tracer.debug(TAG, " push  ")
        TraceQueue.enqueue(getTrace(context), context)
    }


    @Synchronized
    open fun getTrace(context: Context): Trace {
        Tracer.debug(TAG, " getTrace  ")
        var trace = Trace(JsonUtil.jsonify(this), false, this.seq, this.tis, 0L, false, 0.0F)

        // Only the trace with seq 0 carries the app version and device model.
        if (trace.seq == 0L) {
            this.app_ver = MTSServicePrefs.getInstance(context).appVersion
            this.device = Utils.getAndroidDeviceModel()
        }
        if (trace.seq % 10 == 0L)
            this.battery = Utils.getBatteryLevel(context)

        trace.distance = MTSServicePrefs.getInstance(context).distance
        this.distance = MTSServicePrefs.getInstance(context).distance

        val mtsId = MTSServicePrefs.getInstance(context).mtsTrackId
        mtsId?.let {
            trace.mtsTrackId = mtsId
        }
        Tracer.debug(TAG, " getTrace  TRACE CREATED")
        // Serialised last, so the fields set above are in the stored payload.
        trace = trace.copy(data = JsonUtil.jsonify(this))
        return trace
    }
}
