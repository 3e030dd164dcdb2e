/*
 * Keeps a running distance total in MTSServicePrefs and reports it as a DISTANCE_UPDATE trace
 * event. moveTo adds the straight-line gap between the stored reference fix and a new valid fix,
 * skipping jumps faster than the configured speed limit, and then stores the new fix and time as
 * the next reference. sendDistanceEvent pushes the stored total and time. reset only zeroes the
 * total and leaves the reference fix in place.
 */
package com.lanvelin.mts.odometer

import android.content.Context
import android.location.Location
import com.lanvelin.mts.model.DistanceUpdatePayload
import com.lanvelin.mts.model.trace.Event
import com.lanvelin.mts.model.trace.EventTrace
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils
import java.util.Calendar
import kotlin.math.abs

object Odometer {
    private const val TAG = "MTS_Odometer"

    fun reset(context: Context) {
        Tracer.debug(TAG, " reset  ")
        MTSServicePrefs.getInstance(context).distance = 0f
    }

    fun moveTo(context: Context, location: Location) {
        Tracer.debug(TAG, " moveTo  $location")
        val lastOdometerLocation = MTSServicePrefs.getInstance(context).lastOdometerLocation
        if(Utils.isValidLocation(context, location)) {
            if (Utils.isValidLocation(context, lastOdometerLocation)) {
                // distanceTo returns meters and timeDiff is in whole seconds, so speedLimit acts
                // as meters per second: with a limit of 30 and 10 s elapsed, up to 300 m is
                // accepted. Within the first second timeDiff is 0, so only a zero distance passes.
                val distanceDifference = location.distanceTo(lastOdometerLocation!!)
                val currentTimeStamp = Calendar.getInstance().timeInMillis
                val timeDiff =
                    abs(currentTimeStamp - MTSServicePrefs.getInstance(context).lastOdoUpdateTime) / (1000);
                // A rejected fix leaves the reference point and time unchanged, so the next fix is
                // measured from the older point over the longer interval.
                if (distanceDifference <= MTSServicePrefs.getInstance(context).config.speedLimit * timeDiff) {
                    val d = distanceDifference + MTSServicePrefs.getInstance(context).distance
                    // Truncates to two decimals: 123.456 m becomes 12345 / 100 = 123.45.
                    MTSServicePrefs.getInstance(context).distance = ((d * 100).toInt()) / (100.0f)
                    MTSServicePrefs.getInstance(context).lastOdometerLocation = location
                    MTSServicePrefs.getInstance(context).lastOdoUpdateTime = currentTimeStamp
                    Tracer.debug(TAG, " calculateDistance  $d")
                }
            } else {
                MTSServicePrefs.getInstance(context).lastOdometerLocation = location
                MTSServicePrefs.getInstance(context).lastOdoUpdateTime =
                    Calendar.getInstance().timeInMillis
                Tracer.debug(TAG, " calculateDistance b $location")
            }
        }
    }

    private fun getDistance(context: Context): Float {
        Tracer.debug(TAG, " getDistance  ")
        return MTSServicePrefs.getInstance(context).distance
    }

    @JvmStatic
    fun sendDistanceEvent(context: Context) {
        try {
            // The exception is caught below and only logged, so no event is sent while MTS is not
            // running.
            if (!Utils.isMTSRunning(context)) throw Exception("MTS STOPPED RUNNING")
            Tracer.debug(TAG, " updateDistance  ")
            val timeStamp = MTSServicePrefs.getInstance(context).lastOdoUpdateTime
            val distance: Float = Utils.trim(getDistance(context), 2).toFloat()
            Tracer.debug(TAG, "updateDistance $distance")
            val payload = DistanceUpdatePayload(timeStamp, distance)
            val traceEvent =
                EventTrace(context.applicationContext, Event("DISTANCE_UPDATE").apply {
                    this.data = payload
                })
            traceEvent.push(context.applicationContext)
        } catch (e: Exception) {
            Tracer.debug(TAG, " updateDistance  ${e.message}")
        }
    }
}
