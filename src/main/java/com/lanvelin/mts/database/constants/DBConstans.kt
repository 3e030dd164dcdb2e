package com.lanvelin.mts.database.constants

object DBConstans {
    // Database constants
    const val DB_VERSION = 6 // Database version
    /**
     * These values are stored in mtsJobStatus; renaming one stops queries from matching rows
     * already saved.
     */
    const val STATUS_NOT_STARTED = "NOT_STARTED" // for geofence table
    const val STATUS_ONGOING = "ON-GOING" // for geofence table
    const val STATUS_COMPLETED = "COMPLETED" // for geofence table
    const val STATUS_ABORTED = "ABORTED" // for geofence table
    const val TABLE_GEOFENCE_DATA = "GEOFENCE_DATA" // Table name for geofence data
}
