/*
 * Wraps two REST calls for trace data: uploading a batch of event traces for the stored track id,
 * and asking the server which sequence numbers are missing in a range. Both enqueue asynchronous
 * Retrofit calls and report a boolean outcome to a listener. Uploads are limited to one at a time
 * by the inProcess flag, while missing-sequence checks have no such guard and can overlap.
 */
package com.lanvelin.mts.loader

import android.content.Context

import com.lanvelin.mts.listener.TraceCheckListener
import com.lanvelin.mts.listener.TraceListener
import com.lanvelin.mts.model.registration.MTSBackendResponse
import com.lanvelin.mts.model.trace.EventTrace
import com.lanvelin.mts.model.traceCheck.TraceCheckResponse
import com.lanvelin.mts.network.MtsApi
import com.lanvelin.mts.network.NetworkClient
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.create

/**
 * Class to manage Server Sync Trace data
 */
object TraceLoader {
    private const val TAG = "MTS_TraceLoader"
    /**
     * True from the start of sendTrace until the upload callback finishes; calls made meanwhile
     * are dropped without notifying their listener.
     */
    private var inProcess = false

    /**
     * Function to send event data Server
     *
     * @param context        context
     * @param eventTraceList eventTraceList
     * @param listener       listener
     */
    fun sendTrace(context: Context, eventTraceList: ArrayList<EventTrace>, listener: TraceListener) {
        // The whole list is serialised for this log before the in-process check, so skipped calls
        // pay for it too.
        Tracer.debug(TAG, " sendTrace  ${JsonUtil.jsonify(eventTraceList)}")
        if (!inProcess) {
            inProcess = true
            val trackId = MTSServicePrefs.getInstance(context).mtsTrackId
            if (trackId != null) {

                // The traces are sent under the single key locationData.
                val map: HashMap<String, ArrayList<EventTrace>> =
                    hashMapOf(Pair("locationData", eventTraceList))
                NetworkClient.getRetrofitClient(context)
                    .create<MtsApi>()
                    .sendTraceToServer(trackId, map)
                    .enqueue(object : Callback<MTSBackendResponse> {
                        override fun onResponse(
                            call: Call<MTSBackendResponse>,
                            response: Response<MTSBackendResponse>
                        ) {
                            inProcess = false
                            // Only HTTP 200 with a body counts as sent; a 201 or 204 reply is
                            // reported as a failure.
                            listener.onTraceSend(response.isSuccessful && response.code() == 200 && response.body() != null)
                        }

                        override fun onFailure(
                            call: Call<MTSBackendResponse>,
                            t: Throwable
                        ) {
                            // The listener runs before the flag clears, so a sendTrace issued
                            // directly from inside onTraceSend on this path is skipped.
                            listener.onTraceSend(false)
                            inProcess = false
                        }
                    })
            } else {
                // no request was started, so release the flag again
                inProcess = false
            }
        }
    }

    /**
     * The server gets the start time and a duration from Utils.findDuration(stis, etis) rather
     * than the end time itself.
     */
    fun checkMissingSequence(context: Context, deviceID:String,stis: Long, etis:Long, app:String, sseq:Long, eseq:Long, traceCheckListener: TraceCheckListener){
        NetworkClient.getRetrofitClient(context)
            .create<MtsApi>()
            .getMissingSequences(deviceID, app, stis, Utils.findDuration(stis, etis), sseq, eseq)
            .enqueue(object : Callback<TraceCheckResponse> {
                override fun onResponse(
                    call: Call<TraceCheckResponse>,
                    response: Response<TraceCheckResponse>
                ) {
                    try {
                        // A successful reply with traceCheckData passes its missingSequenceNumbers
                        // with true even if that list is null.
                        if (response.isSuccessful && response.code() == 200 && response.body() != null && response.body()!!.traceCheckData != null) {
                            val traceCheckData = response.body()!!.traceCheckData!!
                            traceCheckListener.onTraceCheck(traceCheckData.missingSequenceNumbers,true)
                        } else {
                            traceCheckListener.onTraceCheck(null,false)
                        }
                    } catch (e: Exception) {
                        // This also catches exceptions thrown by the listener itself, so after a
                        // throwing success call it is called again with null and false.
                        traceCheckListener.onTraceCheck(null, false)
                    }
                }

                override fun onFailure(
                    call: Call<TraceCheckResponse>,
                    t: Throwable
                ) {
                    traceCheckListener.onTraceCheck(null, false)
                }
            })
    }

}
