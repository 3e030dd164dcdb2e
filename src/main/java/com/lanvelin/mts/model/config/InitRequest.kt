package com.lanvelin.mts.model.config

import java.io.Serializable

/**
 * Init data class to be used for initializing MTS SDK instance.
 * @property mtsDeviceID Unique ID of the device
 */
data class InitRequest(
    var appName: String,
    var appVersion: String,
    var mtsDeviceID: String,
    val baseURL: String,
    val tenantID: String,
    val accessToken: String,
    val logging: Boolean?
) : Serializable {
    /**
     * Not a constructor property, so data-class equals, hashCode and copy ignore it.
     */
    var configData: ConfigData? = null

    /**
     * True only when all six strings hold non-whitespace text. logging and configData are not
     * checked.
     */
    fun checkForFields() = !(mtsDeviceID.isBlank() || appName.isBlank() || appVersion.isBlank() || baseURL.isBlank() || tenantID.isBlank() || accessToken.isBlank())
}
