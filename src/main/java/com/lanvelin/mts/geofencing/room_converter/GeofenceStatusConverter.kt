package com.lanvelin.mts.geofencing.room_converter

import androidx.room.TypeConverter
import com.lanvelin.mts.database.entities.GeofenceStatus

class GeofenceStatusConverter {

    @TypeConverter
    fun fromGeofenceStatus(status: GeofenceStatus): String {
        return status.name // Save the enum as a string in the database
    }

    @TypeConverter
    fun toGeofenceStatus(status: String): GeofenceStatus {
        // valueOf throws for any stored name with no matching constant, so renaming a constant
        // breaks existing rows.
        return GeofenceStatus.valueOf(status) // Convert string to enum
    }
}
