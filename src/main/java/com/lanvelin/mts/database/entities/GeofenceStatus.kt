/*
 * The states a geofence record can be in; GeofenceData carries one as its status.
 */
package com.lanvelin.mts.database.entities

enum class GeofenceStatus
{
    NOT_STARTED,
    ONGOING,
    COMPLETED,
    ABORTED,
    NO_STATUS_FOUND
}
