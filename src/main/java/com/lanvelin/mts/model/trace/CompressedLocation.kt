/*
 * Captures a rounded snapshot of one device position for a trace: the given location, or, when
 * none is given, the one Utils.getLatestLocation picks from the network, GPS and passive
 * last-known fixes and the stored last location. Subclasses later set distance and serialise the
 * object to JSON. A real fix also goes to the Odometer, while a missing or mock fix leaves
 * sentinel values.
 */
package com.lanvelin.mts.model.trace

import android.content.Context
import android.location.Location
import android.location.LocationManager

import com.lanvelin.mts.odometer.Odometer
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils

/**
 * to compressed location at the time of trace formation
 */
open class CompressedLocation(context: Context, location: Location?) {
    /**
     * Stays 0 here; the trace subclasses fill it from the distance stored in prefs.
     */
    var distance:Float = 0.0f
    private var provider: String=""
    var isMobile: Boolean=true
    private var lat:Double=0.0
    private var lon:Double=0.0
    private var accuracy:Float=0.0F
    private var speed:Float=0.0F


    companion object{
        private val TAG: String="MTS_CompressedLocation"
    }

    init {
        provider=""
        isMobile=true
        var newLocation=location

        try {
            if(newLocation == null) {
                val locationManager: LocationManager =context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                var currentNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                var currentGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                var currentPassiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                newLocation = Utils.getLatestLocation(
                    context,
                    currentNetworkLocation,
                    currentGPSLocation,
                    currentPassiveLocation,
                    MTSServicePrefs.getInstance(context).lastLocation
                )
            }
        }catch (ex:Exception){
            // Any failure, such as getLastKnownLocation throwing for a missing location
            // permission, drops to the sentinel branch below.
            Tracer.debug(TAG," CompressedLocation  "+ex.message)
            newLocation=null

        }
        if (newLocation != null && !newLocation.isFromMockProvider){
            // This is a reference check, so only the very object held as the stored last location
            // skips Odometer.moveTo.
            if( newLocation !== MTSServicePrefs.getInstance(context).lastLocation) {
                Odometer.moveTo(context, newLocation)
            }
            this.lat = Utils.trim(newLocation.latitude, 6)
            this.lon = Utils.trim(newLocation.longitude, 6)
            this.accuracy = Utils.trim(newLocation.accuracy.toDouble(), 2).toFloat()
            this.speed = Utils.trim(newLocation.speed.toDouble(), 2).toFloat()

            if (newLocation.provider != null)
                this.provider = newLocation.provider
        }else {
            // A null or mock fix gives lat and lon of 999.0, outside any real coordinate range,
            // with accuracy and speed of -1.
            this.lat = 999.0
            this.lon = 999.0
            this.accuracy = -1.0F
            this.speed = -1.0F
            this.provider = ""
        }
    }



}
