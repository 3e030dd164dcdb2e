/*
 * Turns device location fixes into queued location traces while the MTS service is running. Fixes
 * come from two sources at once: the fused provider, when Google Play services is up to date, and
 * a LocationManager listener that uses GPS, then network, then the passive provider. Both paths
 * share one filter. A fix is dropped if it comes less than half the configured frequency after the
 * stored last location. Non-mock fixes move the Odometer and become the new last location, and
 * every fix that passes is pushed as a LocationTrace. A timer pushes an empty LocationTrace
 * whenever the stored location has expired, and stop() tears all three down.
 */
package com.lanvelin.mts

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.lanvelin.mts.model.trace.Event
import com.lanvelin.mts.model.trace.EventTrace
import com.lanvelin.mts.model.trace.LocationTrace
import com.lanvelin.mts.odometer.Odometer
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils
import java.util.Timer
import java.util.TimerTask

class TraceGenerator(context: Context) : LocationListener {
    /**
     * Kept as the application context so the generator can outlive the component that created it.
     */
    private var mContext: Context = context.applicationContext
    private var locationManager: LocationManager? = null
    private var timer: Timer? = null

    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private var timerTask: TimerTask? = null
    /**
     * Shared by start(), which registers it with the fused client, and stop(), which unregisters
     * it, so it must stay the same instance.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            for (location in locationResult.locations) {
                // Checked for each fix; if the service has stopped, all updates and the timer are
                // torn down and the rest of this result is skipped.
                if (!Utils.isMTSRunning(mContext)) {
                    stop()
                    return
                }
                val lastLocation = MTSServicePrefs.getInstance(mContext).lastLocation
                if (lastLocation != null && location != null) {
                    val timeDifference = location.time - lastLocation.time
                    val frequency =
                        MTSServicePrefs.getInstance(mContext).config?.locationFrequency ?: 0L
                    // Ignore fixes arriving faster than half the configured interval
                    if (timeDifference < frequency / 2) return
                }
                // Mock fixes are still pushed below, but they never move the odometer or replace
                // lastLocation, so the time filter keeps measuring from the last real fix.
                if (location != null && !location.isFromMockProvider) {
                    Odometer.moveTo(mContext, location)
                    MTSServicePrefs.getInstance(mContext).lastLocation = location
                }
                LocationTrace(mContext, location).push(mContext)
            }
        }
    }

    fun start() {
        Tracer.debug(TAG, " start  ")
        if (!Utils.isMTSRunning(mContext)) return
        // The null check stops a second start() from adding another fused request; stop() clears
        // the client so a later start() registers again.
        if (fusedLocationProviderClient == null && Utils.isGooglePlayServicesUpdated(mContext)) {
            if (Utils.hasLocationPermission(mContext)) {
                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext)
                val locationRequest = LocationRequest.create()
                locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                locationRequest.interval =
                    MTSServicePrefs.getInstance(mContext).config.locationFrequency.toLong()
                // With a frequency of 9000 ms this gives 9000 * 2 / 3 = 6000 ms, so the provider
                // may deliver sooner than the interval; the half-frequency filter in the callback
                // then drops anything under 4500 ms.
                locationRequest.fastestInterval =
                    (2 * MTSServicePrefs.getInstance(mContext).config.locationFrequency / 3).toLong()
                locationRequest.smallestDisplacement = 0f
                fusedLocationProviderClient?.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper()
                )
            } else EventTrace(mContext, Event("LOCATION_PERMISSION_MISSING")).push(mContext)
        }


        if (locationManager == null) {
            locationManager =
                mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Removes any earlier registration of this listener before a new provider request is
            // made.
            locationManager!!.removeUpdates(this)

            if (Utils.hasLocationPermission(mContext)) {
                Tracer.debug(TAG, " start  Location Manager setup")

                // Only one provider is requested, in order of preference: GPS if enabled,
                // otherwise network, otherwise passive.
                if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager!!.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MTSServicePrefs.getInstance(mContext).config.locationFrequency.toLong(),
                        0f,
                        this


                    )
                } else if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager!!.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MTSServicePrefs.getInstance(mContext).config.locationFrequency.toLong(),
                        0f,
                        this
                    )
                } else {
                    locationManager!!.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        MTSServicePrefs.getInstance(mContext).config.locationFrequency.toLong(),
                        0f,
                        this
                    )
                }
            }
            else EventTrace(mContext, Event("LOCATION_PERMISSION_MISSING")).push(mContext)
            // The expiry timer is only set up when the LocationManager path is freshly created,
            // which ties its lifetime to that path.
            checkForExpiredLocation()
        }
    }

    private fun checkForExpiredLocation() {
        Tracer.debug(TAG, " checkForExpiredLocation  ")
        // Cancels any timer that is still running, so only one expiry check runs at a time.
        if (timer != null) {
            timerTask!!.cancel()
            timer!!.cancel()
            timer!!.purge()
        }
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                Tracer.debug(TAG, " run  ")
                if (!Utils.isMTSRunning(mContext)) {
                    stop()
                    return
                }
                // An expired or missing last location is reported as a LocationTrace with a null
                // location.
                if (Utils.isLocationExpired(
                        mContext,
                        MTSServicePrefs.getInstance(mContext).lastLocation
                    )
                ) {
                    Tracer.debug(TAG, " run  ")
                    LocationTrace(mContext, null).push(mContext)
                }
            }
        }
        // The first run and each repeat come 5000 ms past the location frequency; with 10000 ms,
        // the checks run at 15000 ms, 30000 ms, and so on.
        timer!!.schedule(
            timerTask,
            (MTSServicePrefs.getInstance(mContext).config.locationFrequency + 5000).toLong(),
            (MTSServicePrefs.getInstance(mContext).config.locationFrequency + 5000).toLong()
        )
    }

    /**
     * Applies the same filter as the fused callback, but to fixes from the single LocationManager
     * provider.
     */
    override fun onLocationChanged(location: Location) {
        Tracer.debug(TAG, " onLocationChanged  $location")
        if (!Utils.isMTSRunning(mContext)) {
            stop()
            return
        }
        val lastLocation = MTSServicePrefs.getInstance(mContext).lastLocation
        if (lastLocation != null) {
            val timeDifference = location.time - lastLocation.time
            if (timeDifference < MTSServicePrefs.getInstance(mContext).config.locationFrequency / 2) return
        }
        if (!location.isFromMockProvider) {
            Odometer.moveTo(mContext, location)
            MTSServicePrefs.getInstance(mContext).lastLocation = location
        }

        Tracer.debug(TAG, "onLocationChanged Location from LM $location")
        LocationTrace(mContext, location).push(mContext)
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        Tracer.debug(TAG, " onStatusChanged  ")
    }

    override fun onProviderEnabled(provider: String) {
        Tracer.debug(TAG, " onProviderEnabled  ")
    }

    override fun onProviderDisabled(provider: String) {
        Tracer.debug(TAG, " onProviderDisabled  ")
    }

    fun stop() {
        Tracer.debug(TAG, " stop  ")
        if (timer != null) {
            timer!!.cancel()
            timerTask!!.cancel()
        }
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient!!.removeLocationUpdates(locationCallback)
            // Cleared so the next start() registers the fused request again.
            fusedLocationProviderClient = null
        }

        if (locationManager != null) {
            locationManager!!.removeUpdates(this)
            locationManager = null
        }
    }

    companion object {
        private const val TAG = "MTS_TraceGenerator"
    }
}
