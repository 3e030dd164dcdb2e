/*
 * Fixed event-name strings for geofence entry and exit, kept as compile-time constants.
 */
package com.lanvelin.mts.geofencing.constants

object GeofenceConstants {
    const val ENTRY_EVENT = "GEOFENCE_ENTRY"
    const val EXIT_EVENT = "GEOFENCE_EXIT"
}
