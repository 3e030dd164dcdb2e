/*
 * Holds tunable tracking and sync settings with built-in defaults, most of them durations in
 * milliseconds, and is Serializable so it can travel inside an InitRequest. Enum-valued settings
 * such as environment and mode are kept as Int ordinals, and getSyncMode turns a stored mode
 * number back into a SyncMode.
 */
package com.lanvelin.mts.model.config

import com.lanvelin.mts.utils.Config
import java.io.Serializable

class ConfigData : Serializable {
    /** @suppress */
    var batchSize = 25
    /** @suppress */
    var distanceAccuracyLimit = 250 //Meters
    /** @suppress */
    var environment = Config.DEFAULT_ENVIRONMENT.ordinal
    /** @suppress */
    var locationFrequency: Long = 10 * 1000
    /** @suppress */
    var maxLocationAge: Long = 15 * 1000
    /** @suppress */
    var maxTraceSession: Long = 24 * 60 * 60 * 1000
    /** @suppress */
    var mode = Config.DEFAULT_SYNC_MODE.ordinal
    /** @suppress */
    var isMqttCleanSession = true
    /** @suppress */
    var mqttReconnectDelay = 30 * 1000
    /** @suppress */
    var mqttKeepAliveInterval = 15 * 60 * 1000
    /** @suppress */
    var isOdometerEnabled = true
    /** @suppress */
    var speedLimit = 28f
    /** @suppress */
    var retriesBeforeFallback = 1
    /** @suppress */
    var httpFailureLimit = 5
    /** @suppress */
    var dataSendDelay = (1 * 30 * 1000).toLong() // 30 seconds
    /** @suppress */
    var alarmTime = (1 * 60 * 1000).toLong() // 60 seconds
    /**
     * Missing sequence check duration
     */
    /** @suppress */
    var missingSeqCheckDuration = (5 * 60 * 1000).toLong() //5 mins
    /**
     * Odometer push frequency
     */
    /** @suppress */
    var odometerPushFrequency = (5 * 60 * 1000).toLong() //5 mins
    /**
     * Plain Int with no range check here; the default is 1.
     */
    var qosLevel = 1

    /**
     * Defaults to 10 * 1000, the same as locationFrequency, but it is a separate setting that can
     * be changed on its own.
     */
    var geofenceLocationFrequency: Long = 10 * 1000

    companion object {
        /** @suppress */
        @JvmStatic
        fun getSyncMode(mode: Int): Config.SyncMode {
            // Matches fixed numbers rather than looking up the enum by ordinal: 0 gives MQTT, 1
            // gives REST and 2 gives HYBRID.
            return if (mode == 0) {
                Config.SyncMode.MQTT
            } else if (mode == 1) {
                Config.SyncMode.REST
            } else if (mode == 2) {
                Config.SyncMode.HYBRID
            } else {
                // Any other number, such as -1 or 7, falls back to the default sync mode instead
                // of throwing.
                Config.DEFAULT_SYNC_MODE
            }
        }
    }
}
