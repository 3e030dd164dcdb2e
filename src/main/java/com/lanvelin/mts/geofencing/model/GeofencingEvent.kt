/*
 * A named geofencing event with an optional update payload, null by default.
 */
package com.lanvelin.mts.geofencing.model

data class GeofencingEvent(
    var name: String,
    var data: GeofencingUpdatePayload? = null
)
