/*
 * Room type converters that store GeoJsonData as a JSON string through Gson and rebuild it on
 * read, passing null through in both directions.
 */
package com.lanvelin.mts.geofencing.room_converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.lanvelin.mts.geofencing.model.GeoJsonData

class GeoJsonDataConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromGeoJsonData(geoJsonData: GeoJsonData?): String? {
        return geoJsonData?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun toGeoJsonData(geoJsonString: String?): GeoJsonData? {
        return geoJsonString?.let { gson.fromJson(it, GeoJsonData::class.java) }
    }
}
