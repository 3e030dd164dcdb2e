/*
 * Publishes string payloads to an MQTT broker over SSL, connecting on demand. publishData first
 * calls connect when there is no client or it is not connected, then publish sends the message and
 * reports the outcome to the listener, later from the token callbacks or at once with false when
 * no send could start. The client and its connect options are built on the first connect from the
 * onboarding data stored for this device, and later connects reuse them. disconnect closes the
 * client only while it is connected.
 */
package com.lanvelin.mts.network

import android.content.Context
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.listener.MTSMqttListener
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.SSLUtil
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

open class MtsMqttClient(private val context: Context) {

    companion object {
        internal const val TAG = "MTS_MtsMqttClient"
    }

    /**
     * Created on the first connect and kept afterwards; stays null if the onboarding data is
     * missing.
     */
    private var client: MqttAndroidClient? = null
    private var mqttConnectOptions: MqttConnectOptions? = null
    /**
     * Read once at construction; it names the MQTT client and is the key for the onboarding record
     * in the database.
     */
    private val clientID: String = MTSServicePrefs.getInstance(context).mtsDeviceID

    /**
     * Blocks until the connect attempt ends. Every failure, including missing onboarding data, is
     * logged and swallowed, so callers learn of it only through the publish that follows.
     */
    @Throws(Exception::class)
    private fun connect() {
        Tracer.debug(TAG, "connecting using Connect function ")
        try {
            // The client and options are built only once; a reconnect reuses both.
            if (client == null) {
                val mqttOnboardingData =
                    DBManager.getMqttOnboardingData(clientID) ?: throw Exception("MQTT Config missing!")
                val serverURI =
                    String.format("ssl://%s:%s", mqttOnboardingData.mqttBrokerEndpoint, mqttOnboardingData.mqttBrokerPort)
                client = MqttAndroidClient(context, serverURI, clientID)
                // These callbacks only log; per-message results reach callers through the publish
                // token instead.
                client!!.setCallback(object : MqttCallback {
                    override fun connectionLost(cause: Throwable?) {
                        Tracer.debug(TAG, "connectionLost " + cause?.message)
                    }
                    @Throws(Exception::class)
                    override fun messageArrived(topic: String, message: MqttMessage) {
                        Tracer.debug(TAG, "messageArrived ")
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken) {
                        Tracer.debug(TAG, "deliveryComplete " + token.isComplete)
                    }
                })

                mqttConnectOptions = MqttConnectOptions()
                mqttConnectOptions!!.mqttVersion = MqttConnectOptions.MQTT_VERSION_DEFAULT
                // A clean session keeps no subscriptions or queued messages between connections.
                mqttConnectOptions!!.isCleanSession = true
                mqttConnectOptions!!.isAutomaticReconnect = true
                // Measured in seconds.
                mqttConnectOptions!!.connectionTimeout = 10
                // The SSL socket factory is built from the same onboarding data.
                mqttConnectOptions!!.socketFactory = SSLUtil.getFactory(context, mqttOnboardingData)
            }

            val token = client!!.connect(mqttConnectOptions)
            token.actionCallback = object : IMqttActionListener {
                     override fun onSuccess(asyncActionToken: IMqttToken?) {
                         Tracer.debug(TAG, "onSuccess Client connected " + client!!.isConnected)
                     }

                     override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                         Tracer.debug(TAG, "onFailure MQTT Failure " + exception?.message)
                     }

                 }
            // Waiting here lets publishData send straight after connect returns; a failed connect
            // throws from this call into the catch below.
            token.waitForCompletion()

        } catch (e: Exception) {
            Tracer.debug(TAG, "connect Failure " + e.message)
        }
    }

    fun publishData(topic: String, payload: String, listener: MTSMqttListener) {
        Tracer.debug(TAG, "publish $topic $payload")
        if (client == null || !client!!.isConnected) {
            Tracer.debug(TAG, "publish client not connected")
            connect()
        }
        // Runs even when connect failed; a client that is still null gives onPublish(false)
        // without any send.
        publish(topic, payload, listener)
    }
    private fun publish(topic: String, payload: String, listener: MTSMqttListener) {
        try {
            // QoS comes from the stored config, which must already be loaded; the message is not
            // retained.
            val token: IMqttDeliveryToken? = client?.publish(
                topic,
                Utils.getBytePayload(payload),
                MTSServicePrefs.getInstance(context).config!!.qosLevel,
                false
            )
            // A null token means no client existed, so false is reported at once.
            if(token != null) {
                token.actionCallback = object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Tracer.debug(
                            TAG,
                            "onSuccess Publish Message Success"
                        )
                        listener.onPublish(true)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Tracer.debug(TAG, "onFailure Publish Message$exception")
                        listener.onPublish(false)
                    }
                }
            } else {
                listener.onPublish(false)
            }

        } catch (e: MqttException) {
            // Only MqttException is caught, so a send refused before it starts also reports false
            // to the listener.
            Tracer.debug(TAG, "publish Failed Publish Message " + e.message)
            listener.onPublish(false)
        }
    }

    /**
     * Only a connected client is disconnected. The call does not wait for completion: paho reports
     * it on the main thread, which may be this one. Once reported, the next publish connects anew.
     */
    fun disconnect() {
        Tracer.debug(TAG, "disconnect ")
        try {
            client?.takeIf { it.isConnected }?.apply {
                disconnect()
                close()
            }
        } catch (e: MqttException) {
            Tracer.debug(TAG, "disconnect" + e.message)
        }
    }
}
