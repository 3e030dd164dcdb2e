package com.lanvelin.mts.utils

/**
 * SDK-wide choices. ConfigData stores the ordinals: SyncMode 0 MQTT, 1 REST, 2 HYBRID.
 */
object Config {
    enum class SyncMode { MQTT, REST, HYBRID }

    /**
     * The backend environment; its lower-case name ends the MQTT topic.
     */
    enum class Environment { DEVELOPMENT, STAGING, PRODUCTION }

    /**
     * MQTT first; traces that failed retriesBeforeFallback times go over REST.
     */
    val DEFAULT_SYNC_MODE = SyncMode.HYBRID
    val DEFAULT_ENVIRONMENT = Environment.PRODUCTION
}
