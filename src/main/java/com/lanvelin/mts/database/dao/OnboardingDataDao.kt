/*
 * Keeps onboarding API data in onboarding_details_table, looked up by device id; these calls are
 * not suspend functions, so Room runs them on the caller's thread.
 */
package com.lanvelin.mts.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanvelin.mts.model.registration.ApiData

@Dao
interface OnboardingDataDao {
    @Query("Select * from onboarding_details_table where device_id = :deviceID")
    fun getMqttOnboardingDetails(deviceID: String): ApiData

    /**
     * REPLACE overwrites an existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(apiData: ApiData)

    @Query("Delete from onboarding_details_table")
    fun deleteAll()
}
