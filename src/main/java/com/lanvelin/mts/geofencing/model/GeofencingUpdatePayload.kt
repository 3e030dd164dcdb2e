/*
 * A geofencing update: a timestamp, a distance and optional meta text that defaults to an empty
 * string.
 */
package com.lanvelin.mts.geofencing.model

data class GeofencingUpdatePayload(
    var timestamp: Long,
    var distance: Float,
    var meta: String? = ""
)
