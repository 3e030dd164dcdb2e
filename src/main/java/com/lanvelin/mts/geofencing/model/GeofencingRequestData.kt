/*
 * Input for a geofencing request: reference, optional GeoJSON, meta, access token and abort flag.
 */
package com.lanvelin.mts.geofencing.model

data class GeofencingRequestData (
    var geofenceRef: String,
    var abortExisting: Boolean,
    var geoJSON: GeoJsonData?,
    var meta: String,
    var accessToken: String
)
