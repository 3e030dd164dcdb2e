/*
 * Holds one stored geofence: an id (0 by default), its reference string, GeoJSON shape, meta text
 * and status.
 */
package com.lanvelin.mts.database.entities

import com.lanvelin.mts.geofencing.model.GeoJsonData
import java.io.Serializable

data class GeofenceData (
    val id:Int=0,
    val geofenceRef: String,
    val geoJSON: GeoJsonData,
    val meta: String,
    val status: GeofenceStatus
) : Serializable
