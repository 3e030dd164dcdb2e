/*
 * Runs a foreground location service that watches whether the device crosses one circular geofence
 * and reports entry and exit. Each start command puts the service in the foreground, re-registers
 * a fused location callback on the main looper, and reads the fence, reference and metadata from
 * the intent extras. The callback writes fixes into a StateFlow. For a start_geofencing_request, a
 * collector on Dispatchers.Default reads that flow and flips the shared
 * GeofenceUtils.hasDriverEnteredGeofence flag, emitting ENTRY_EVENT or EXIT_EVENT to React Native
 * and to the event trace on each flip. onDestroy unregisters updates, cancels jobs and resets the
 * flag.
 */
package com.lanvelin.mts.geofencing.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.lanvelin.mts.geofencing.constants.GeofenceConstants
import com.lanvelin.mts.geofencing.model.GeoJsonData
import com.lanvelin.mts.geofencing.singleton.ContextHolder
import com.lanvelin.mts.geofencing.utils.GeofenceUtils
import com.lanvelin.mts.notifiaction.NotificationsHelper
import com.lanvelin.mts.utils.MTSServicePrefs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow

/**
 * Bound clients get no binder because onBind returns null, so the service is driven only through
 * start intents and is restarted as sticky.
 */
class GeofencingService : Service() {

    /**
     * Holds only the ticker job; onDestroy cancels its children but leaves the scope itself
     * active.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Holds the location collector; onDestroy stops it by cancelling serviceJob rather than the
     * scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default)
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Starts at null, which the collector skips. As a StateFlow it keeps only the latest fix, so a
     * slow collector sees the newest location and can miss intermediate ones.
     */
    private val _locationFlow = MutableStateFlow<Location?>(null)
    private val locationFlow: StateFlow<Location?> = _locationFlow

    private var serviceJob: Job? = null
    private var timerJob: Job? = null
    /**
     * Overwritten only when the intent has extras, so a sticky restart with a null intent keeps
     * whatever value this instance already held.
     */
    private var requestType: String? = null

    internal var geofencingRef: String? = null
    internal var meta: String? = null
    private var abortExisting = false
    /**
     * Fence centre and radius. When it is null, the checks below pass 999.9 for both coordinates
     * and 0.0 for the radius.
     */
    internal var geoJSON: GeoJsonData? = null

    override fun onCreate() {
        Log.d(TAG, "GeofencingService::onCreate")
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "GeofencingService::onStartCommand")
        // Foreground is entered before any location work on every start. Setup must come before
        // start because startLocationUpdates uses the client and callback that
        // setupLocationUpdates creates.
        startAsForegroundService()
        setupLocationUpdates()
        startLocationUpdates()
        if (intent?.extras != null) {
            val bundle = intent.extras
            // Missing keys give null for the strings and false for abortExisting.
            geofencingRef = bundle!!.getString("geofenceRef")
            abortExisting = bundle.getBoolean("abortExisting")
            geoJSON = bundle.getParcelable("geoJson")
            meta = bundle.getString("meta")
            requestType = bundle.getString("request_type")
        }

        if (requestType == "start_geofencing_request") {
            Log.d(TAG, "GeofencingService::START_GEOFENCING_REQUEST")
            Log.d(TAG, "GeofencingService::START_GEOFENCING_REQUEST_TYPE")

            // The collector runs on Dispatchers.Default, off the main thread that fills the flow. A
            // repeated start replaces the previous collector.
            serviceJob?.cancel()
            serviceJob = serviceScope.launch {
                locationFlow.collect { location ->
                    if (location != null) {
                        Log.d(TAG, "Location update received: Lat=${location.latitude}, Lng=${location.longitude}")

                        // The shared flag picks which crossing to look for: once inside, only an
                        // exit is tested; otherwise only an entry. Each crossing flips the flag,
                        // so events alternate ENTRY, EXIT, ENTRY, and repeated fixes on the same
                        // side send nothing.
                        if(GeofenceUtils.hasDriverEnteredGeofence) {
                            Log.d(TAG, "GeofencingService::else")

                            // Coordinate index 1 goes in the slot after the fix's longitude and
                            // index 0 in the next slot. The final false argument marks this as the
                            // exit test, and a true result is read as the driver being outside.
                            val isDriverOutside = GeofenceUtils.isPointInGeofence(location.latitude,
                                location.longitude,
                                geoJSON?.geometry?.coordinates?.get(1) ?: 999.9,
                                geoJSON?.geometry?.coordinates?.get(0) ?: 999.9,
                                geoJSON?.properties?.radius ?: 0.0,
                                false)

                            if (isDriverOutside) {
                                Log.d(TAG, "GeofencingService::if (isDriverOutside)")
                                GeofenceUtils.hasDriverEnteredGeofence = false
                                // Null ref or meta become the text null through the string
                                // template; for example, ref A1 with no meta gives A1#null.
                                val eventData: String = "${geofencingRef}#${meta}"
                                sendEventToReactNative(GeofenceConstants.EXIT_EVENT, eventData)
                                GeofenceUtils.pushEventUsingEventTrace(applicationContext, GeofenceConstants.EXIT_EVENT, meta?:"")
                            }
                        } else {
                            Log.d(TAG, "GeofencingService::if(!GeofenceUtils.hasDriverEnteredGeofence)")
                            // Same call as the exit test, but the final true argument makes a true
                            // result mean the driver is inside.
                            val isDriverInside = GeofenceUtils.isPointInGeofence(location.latitude,
                                location.longitude,
                                geoJSON?.geometry?.coordinates?.get(1) ?: 999.9,
                                geoJSON?.geometry?.coordinates?.get(0) ?: 999.9,
                                geoJSON?.properties?.radius ?: 0.0,
                                true)

                            if (isDriverInside) {
                                Log.d(TAG, "GeofencingService::if (isDriverInside)")
                                GeofenceUtils.hasDriverEnteredGeofence = true
                                val eventData: String = "${geofencingRef}#${meta}"
                                sendEventToReactNative(GeofenceConstants.ENTRY_EVENT, eventData)
                                GeofenceUtils.pushEventUsingEventTrace(applicationContext, GeofenceConstants.ENTRY_EVENT, meta?:"")
                            }
                        }
                    }
                }
            }
        }

        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which skips the extras block above.
        return START_STICKY
    }

    private fun startAsForegroundService() {
        Log.d(TAG, "GeofencingService::startAsForegroundService")
        val notificationId = NotificationsHelper.getNotificationId()
        // On Android O and above a notification channel is created before the notification is
        // built.
        val notification =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationsHelper.createNotificationChannel(this)
                NotificationsHelper.buildNotification(this)
            } else {
                NotificationsHelper.buildNotificationForBelowAPI26(this)
            }

        // Default to LOCATION foreground type; customize if needed
        val foregroundType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0 // This is ignored for versions < Android 12
            }

        // The overload that takes a foreground type is used only from Android 12; earlier versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startForeground(notificationId, notification, foregroundType)
        } else {
            startForeground(notificationId, notification)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "GeofencingService::onDestroy")
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Relies on onStartCommand having initialized the lateinit fusedLocationClient and
        // locationCallback before the service is destroyed.
        fusedLocationClient.removeLocationUpdates(locationCallback)

        serviceJob?.cancel()
        timerJob?.cancel()
        // Cancels the ticker and any other child of coroutineScope; serviceScope is reached only
        // through serviceJob.
        coroutineScope.coroutineContext.cancelChildren()

        // Resetting the shared flag makes the next run start by looking for an entry.
        GeofenceUtils.hasDriverEnteredGeofence = false
        super.onDestroy()
    }

    private fun setupLocationUpdates() {
        Log.d(TAG, "GeofencingService::setupLocationUpdates")
        // A repeated start replaces the callback, so the previous one is removed first.
        if (::locationCallback.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this@GeofencingService)
        locationCallback =
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // Every location in a batch is written in order, so the flow ends holding the
                    // last one.
                    for (location: Location in locationResult.locations) {
                        _locationFlow.value = location
                    }
                }
            }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        Log.d(TAG, "GeofencingService::startLocationUpdates")
        val locationRequest =
            LocationRequest.create().apply {
                // The interval is read from the stored config on each start and is taken in
                // milliseconds by LocationRequest.
                interval = MTSServicePrefs.getInstance(this@GeofencingService).config.geofenceLocationFrequency
                Log.d(TAG, "LOCATION_UPDATES_INTERVAL_MS: ${interval}")
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                // Zero displacement means fixes are delivered even when the device has not moved.
                smallestDisplacement = 0f
            }
        // Fixes are delivered on the main looper.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper(),
        )
    }

    /**
     * Cancelling the previous timerJob first means a repeated call replaces the old toast ticker
     * instead of running a second one.
     */
    private fun startServiceRunningTicker() {
        Log.d(TAG, "GeofencingService::Ticker")
        timerJob?.cancel()

        timerJob =
            coroutineScope.launch {
                tickerFlow().collectLatest {
                    // Toasts are shown on the main thread, so each tick switches away from
                    // Dispatchers.Default.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@GeofencingService,
                            "Foreground Service still running!",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
    }

    /**
     * Cold flow that waits initialDelay, then emits every period until the collecting job is
     * cancelled. With the defaults it emits about 1 s, 11 s and 21 s after collection starts.
     */
    private fun tickerFlow(
        period: Duration = TICKER_PERIOD_SECONDS,
        initialDelay: Duration = INITIAL_DELAY_PERIOD_SECONDS,
    ) = flow {
        Log.d(TAG, "GeofencingService::tickerFlow")
        delay(initialDelay.inWholeMilliseconds)
        while (true) {
            emit(Unit)
            delay(period.inWholeMilliseconds)
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        const val TAG = "GeofencingService"
        private val LOCATION_UPDATES_INTERVAL_MS = 5.seconds.inWholeMilliseconds
        private val TICKER_PERIOD_SECONDS = 10.seconds
        private val INITIAL_DELAY_PERIOD_SECONDS = 1.seconds
    }

    internal fun sendEventToReactNative(eventName: String, eventData: String) {
        Log.d(TAG, "GeofencingService::sendEventToReactNative-entered")
        // Without a React context the event is only logged and dropped; nothing here queues it for
        // later delivery.
        if(ContextHolder.reactContext != null) {
            ContextHolder.reactContext
                ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(eventName, eventData)
            Log.d(
                TAG,
                "GeofencingService::EMITTED::sendEventToReactNative-ContextHolder.reactContext::${eventName}#${eventData}",
            )
        }

        else {
            Log.e("GeofencingService", "ReactContext is NULL.")
            Log.d(TAG, "*********************************************************************************************************")
            Log.d(TAG, "GeofencingService::inside-sendEventToReactNative::ContextHolder.reactContext - ${ContextHolder.reactContext}")
            Log.d(TAG, "*********************************************************************************************************")
            Log.d(TAG, "GeofencingService::ERROR::sendEventToReactNative::${eventName}#${eventData}")
        }
    }
}
