package com.lanvelin.mts.geofencing.utils

import android.content.Context
import android.location.Location
import com.lanvelin.mts.model.DistanceUpdatePayload
import com.lanvelin.mts.model.trace.Event
import com.lanvelin.mts.model.trace.EventTrace
import com.lanvelin.mts.utils.MTSServicePrefs
import java.util.Calendar

object GeofenceUtils {
    /**
     * Whether the last crossing was into the geofence; GeofencingService flips it per crossing.
     */
    @Volatile
    var hasDriverEnteredGeofence = false

    /**
     * With checkInside, true when the point lies within radius metres of the centre (the edge
     * counts as inside); otherwise true when it lies beyond.
     */
    fun isPointInGeofence(
        latitude: Double,
        longitude: Double,
        centerLatitude: Double,
        centerLongitude: Double,
        radius: Double,
        checkInside: Boolean
    ): Boolean {
        val distance = FloatArray(1)
        Location.distanceBetween(latitude, longitude, centerLatitude, centerLongitude, distance)
        val inside = distance[0] <= radius
        return if (checkInside) inside else !inside
    }

    /**
     * Queues the geofence event as an event trace; meta rides in the payload.
     */
    fun pushEventUsingEventTrace(context: Context, eventName: String, meta: String) {
        val payload = DistanceUpdatePayload(
            Calendar.getInstance().timeInMillis, MTSServicePrefs.getInstance(context).distance, meta
        )
        EventTrace(context, Event(eventName, payload)).push(context)
    }
}
