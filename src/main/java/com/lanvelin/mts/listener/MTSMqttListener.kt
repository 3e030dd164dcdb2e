/*
 * Receives whether an MQTT publish succeeded.
 */
package com.lanvelin.mts.listener

interface MTSMqttListener {

    fun onPublish(status: Boolean)
}
