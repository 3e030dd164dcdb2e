/*
 * Carries a device id, message, certificate and key strings, and MQTT broker endpoint, port and
 * variant, all as strings.
 */
package com.lanvelin.mts.model.registration

data class ApiData(
  val deviceId: String,
  val message: String,
  val rootCa: String,
  val certificate: String,
  val privateKey: String,
  val mqttBrokerEndpoint: String,
  val mqttBrokerPort: String,
  val mqttConnectionVariant: String
)
