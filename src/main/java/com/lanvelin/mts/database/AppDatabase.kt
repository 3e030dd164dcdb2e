/*
 * Declares the Room database with three tables (trace rows, onboarding API data and geofence data)
 * and exposes one DAO accessor for each table.
 */
package com.lanvelin.mts.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.lanvelin.mts.database.constants.DBConstans
import com.lanvelin.mts.database.dao.GenfenceDao
import com.lanvelin.mts.database.dao.OnboardingDataDao
import com.lanvelin.mts.database.dao.TraceDao
import com.lanvelin.mts.database.entities.GeofenceData
import com.lanvelin.mts.model.registration.ApiData

/**
 * The version comes from DBConstans.DB_VERSION, and exportSchema false stops Room from writing a
 * schema file.
 */
@Database(
    entities = [Trace::class, ApiData::class, GeofenceData::class],
    version = DBConstans.DB_VERSION,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun traceDao(): TraceDao
    abstract fun mqttOnboardingDao(): OnboardingDataDao
    abstract fun geofenceDao(): GenfenceDao
}
