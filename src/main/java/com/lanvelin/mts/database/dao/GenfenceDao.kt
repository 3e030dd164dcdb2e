/*
 * Reads GEOFENCE_DATA rows by job status or reference, moves rows from one status to another, and
 * inserts or clears rows.
 */
package com.lanvelin.mts.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanvelin.mts.database.constants.DBConstans
import com.lanvelin.mts.database.entities.GeofenceData

@Dao
interface GenfenceDao {
    /**
     * The default "ONGOING" is not DBConstans.STATUS_ONGOING ("ON-GOING"), so with the default
     * this only matches rows whose status is exactly "ONGOING".
     */
    @Query("Select * from GEOFENCE_DATA where mtsJobStatus = :status")
    suspend fun getActiveGeofenceRow(status: String = "ONGOING"): GeofenceData

    @Query("Select * from GEOFENCE_DATA where geofenceRef = :geofenceRef")
    suspend fun getGeofenceRow(geofenceRef: String): GeofenceData

    /**
     * Every row with oldStatus gets newStatus; the result is the number of changed rows, 0 when
     * none match.
     */
    @Query("Update GEOFENCE_DATA SET mtsJobStatus = :newStatus WHERE mtsJobStatus = :oldStatus")
    suspend fun abortActiveGeofenceRow(oldStatus : String = "ONGOING", newStatus : String = DBConstans.STATUS_ABORTED): Int

    /**
     * REPLACE overwrites a stored row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGeofenceData(record: GeofenceData)

    @Query("Delete from GEOFENCE_DATA") // delete all the rows from the GEOFENCE_DATA table
    fun deleteAllGeofences()
}
