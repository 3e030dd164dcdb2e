/*
 * Publishes batches of event traces over MQTT as a JSON payload tagged with the stored tenant and
 * track id, through one shared client instance.
 */
package com.lanvelin.mts.loader

import android.content.Context

import com.lanvelin.mts.listener.MTSMqttListener
import com.lanvelin.mts.model.MTSPayload
import com.lanvelin.mts.model.trace.EventTrace
import com.lanvelin.mts.network.MtsMqttClient
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils

/**
 * MQTT loader publishing trace payloads
 */
class MqttLoader private constructor(context: Context) :
    MtsMqttClient(context.applicationContext) {

    private val mContext: Context = context
    private val mtsServicePrefs = MTSServicePrefs.getInstance(context)

    fun publish(eventTraceList: List<EventTrace>, listener: MTSMqttListener) {
        // For tenant T and environment E the topic is "T/mts/v3/location-data/E".
        val topic =
            "${mtsServicePrefs.mTenantId}/mts/v3/location-data/${Utils.getEnvironment(mContext)}"
        val mTenantId = mtsServicePrefs.mTenantId
        val mtsTrackID = mtsServicePrefs.mtsTrackId
        // With no stored track id no MTSPayload is built and null is handed to JsonUtil.jsonify.
        val payload =
            JsonUtil.jsonify(mtsTrackID?.let { MTSPayload(it, mTenantId, eventTraceList.toMutableList()) })
        Tracer.debug(TAG, " publish  $topic $payload")
        publishData(topic, payload, listener)
    }

    companion object {

        private var mqttLoader: MqttLoader? = null
        private val TAG = "MTS_MqttLoader"

        /**
         * Double-checked creation: only the first caller's context is used; contexts passed later
         * are ignored.
         */
        fun getInstance(context: Context): MqttLoader {
            if (mqttLoader == null) {
                synchronized(MqttLoader::class.java) {
                    if (mqttLoader == null)
                        mqttLoader = MqttLoader(context)
                }
            }
            return mqttLoader!!
        }
    }

}
