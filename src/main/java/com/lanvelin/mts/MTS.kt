/*
 * Entry point that React Native bridge calls use to drive the tracking service and geofencing.
 * Tracking calls check the access token, permissions and device registration, then send an intent
 * to MTSService whose request_type extra selects the action and whose request extra carries a
 * Serializable payload. Start only succeeds once init has registered the device, because start
 * checks the device ID stored in MTSServicePrefs. Geofencing calls record geofences in DBManager
 * and start or stop GeofencingService from serviceScope coroutines, sharing
 * ContextHolder.reactContext and GeofenceUtils.hasDriverEnteredGeofence with that service.
 */
package com.lanvelin.mts

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.entities.GeofenceData
import com.lanvelin.mts.database.entities.GeofenceStatus
import com.lanvelin.mts.geofencing.model.GeoJsonData
import com.lanvelin.mts.geofencing.model.GeofencingRequestData
import com.lanvelin.mts.geofencing.services.GeofencingService
import com.lanvelin.mts.geofencing.singleton.ContextHolder
import com.lanvelin.mts.geofencing.utils.GeofenceUtils
import com.lanvelin.mts.listener.DeviceRegistrationListener
import com.lanvelin.mts.loader.MTSRegistrationLoader
import com.lanvelin.mts.model.ErrorD
import com.lanvelin.mts.model.config.InitRequest
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.model.config.TokenRefreshPayload
import com.lanvelin.mts.model.registration.ApiData
import com.lanvelin.mts.model.trace.NewEvent
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils
import java.io.Serializable
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MTS {
    private const val TAG = "MTS_MTS"

    /**
     * Parent of every coroutine launched in serviceScope; cancelling it cancels all of them, and
     * later launches in the scope are then cancelled at once.
     */
    val serviceJob = Job()

    /**
     * Default dispatcher keeps database work and the start delay off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + serviceJob)

    /**
     * Checks run in a fixed order (token expiry, then permissions, then registration), and the
     * first failure rejects the promise. An already registered device starts the service and
     * resolves true without any network. Otherwise registration needs a connection and the promise
     * is settled later, from the listener.
     */
    fun init(context: Context, request: InitRequest, promise: Promise) {
        if (Utils.isTokenExpired(request.accessToken)) {
            promise.reject(ErrorConfig.ACCESS_TOKEN_EXPIRED, ErrorConfig.getError(ErrorConfig.ACCESS_TOKEN_EXPIRED))
            return
        }

        if (Utils.checkForMandatoryPermissions(context)) {
            if (!Utils.checkForRegistration(request.mtsDeviceID)) {
                if (Utils.isConnectionAvailable(context)) {
                    MTSRegistrationLoader.registerDevice(context, request,
                        object : DeviceRegistrationListener {
                            override fun onSuccess(apiData: ApiData) {
                                // The service is started only after the onboarding data is stored;
                                // an exception from either step rejects with JSON_ERROR_CODE,
                                // whatever its cause.
                                try {
                                    DBManager.insertOnboardingData(apiData)
                                    startService(context, "init", request)
                                    promise.resolve(true)
                                } catch (ex: Exception) {
                                    promise.reject(ErrorD.JSON_ERROR_CODE, ex.message)
                                }
                            }

                            override fun onError(code: String?, message: String, description: String) {
                                promise.reject(code, message)
                            }
                        })
                } else {
                    promise.reject(ErrorConfig.MTS_INIT_ERROR, "Internet not available")
                }
            } else {
                startService(context, "init", request)
                promise.resolve(true)
            }

        } else {
            promise.reject(ErrorConfig.PERMISSIONS_ERROR, ErrorConfig.getError(ErrorConfig.PERMISSIONS_ERROR))
        }
    }

    /**
     * Unlike init, this never registers: it rejects with MTS_INIT_ERROR when the stored device ID
     * does not pass the registration check.
     */
    fun start(context: Context, startRequest: StartRequest, promise: Promise) {
        try {
            if (Utils.isTokenExpired(startRequest.accessToken)) {
                promise.reject(ErrorConfig.ACCESS_TOKEN_EXPIRED, ErrorConfig.getError(ErrorConfig.ACCESS_TOKEN_EXPIRED))
                return
            }

            if (Utils.checkForMandatoryPermissions(context)) {
                val mtsID = MTSServicePrefs.getInstance(context).mtsDeviceID
                if (Utils.checkForRegistration(mtsID)) {
                    startService(context, "start_loc_gen", startRequest)
                    promise.resolve(true)
                } else {
                    promise.reject(ErrorConfig.MTS_INIT_ERROR, ErrorConfig.getError(ErrorConfig.MTS_INIT_ERROR))
                }
            } else {
                promise.reject(ErrorConfig.PERMISSIONS_ERROR, ErrorConfig.getError(ErrorConfig.PERMISSIONS_ERROR))
            }
        } catch (ex: SecurityException) {
            Log.e("SecurityException", ex.message.toString())
            Log.e("SecurityException", ex.printStackTrace().toString())
            promise.reject(ErrorConfig.PERMISSIONS_ERROR, ErrorConfig.getError(ErrorConfig.PERMISSIONS_ERROR))
        }
    }

    /**
     * Stopping sends a null payload and performs no token or permission checks.
     */
    fun stop(context: Context) {
        startService(context, "stop_loc_gen", null)
    }

    /**
     * The promise resolves as soon as the intent is sent, not when the service has handled the
     * event.
     */
    fun publishEvent(context: Context, event: NewEvent, promise: Promise) {
        startService(context, "event", event)
        promise.resolve(true)
    }

    fun refreshTokenAndStartMTS(context: Context, accessToken: String) {
        // Only a token that has not expired is forwarded; an expired one is just logged, with
        // nothing reported to the caller.
        if (!Utils.isTokenExpired(accessToken)) {
            startService(context, "token_refresh", TokenRefreshPayload(accessToken))
        } else {
            Tracer.debug(TAG, "refreshTokenAndStartMTS refresh token is invalid or expired!")
        }
    }

    /**
     * Every tracking request goes to the same service and is told apart only by requestType. On
     * Android O and later it is started as a foreground service, which the platform requires to
     * enter the foreground soon after starting.
     */
    internal fun startService(context: Context, requestType: String, request: Serializable?) {
        val serviceIntent = Intent(context, MTSService::class.java)
        serviceIntent.putExtra("request_type", requestType)
        serviceIntent.putExtra("request", request)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    //GEOFENCING-SERVICE

    fun startGeofencingService(mContext:ReactApplicationContext,request:GeofencingRequestData, callback: (String) -> Unit){

        // Runs entirely in a serviceScope coroutine and returns at once; the result arrives
        // through callback.
        Log.d("MTS_GEOFENCING_LOG::","startGeofencingService is called")

        // Holds the pending insert so the coroutine can wait for the row to be written before
        // calling back.
        var geofenceDbResult: Deferred<Unit>?

        ContextHolder.reactContext = mContext

        val geofenceRef = request.geofenceRef.orEmpty()
        val abortExisting = request.abortExisting
        // This cast runs on the caller's thread and throws if geoJSON is not a GeoJsonData.
        val geoJSON = request.geoJSON as GeoJsonData
        val meta = request.meta.orEmpty()

        serviceScope.launch {

            Log.d("MTS_GEOFENCING_LOG::","MTS.KT-MAIN-COROUTINE")

            // With abortExisting, any active geofence is aborted and replaced; without it, an
            // active geofence is left running.
            if(abortExisting){

                // async followed at once by await is a sequential call, so the lookup finishes
                // before the branch is chosen.
                val geofenceRow = async {
                    DBManager.getActiveGeofenceRow(mContext)
                }.await()

                if(geofenceRow==null){

                    // This returns immediately and the service starts about 5 seconds later, while
                    // the ONGOING row is inserted now.
                    startGeofencingServiceWithDelay(mContext, request)

                    val geofenceData = GeofenceData(
                        geofenceRef = geofenceRef,
                        geoJSON = geoJSON,
                        meta = meta,
                        status = GeofenceStatus.ONGOING
                    )

                    geofenceDbResult = async {
                        DBManager.insertGeofenceData(mContext, geofenceData)
                    }

                } else{

                    Log.d("MTS_GEOFENCING_LOG::","abortExisting == true")

                    // The old row is aborted before the new ONGOING row goes in, or it would abort that too.
                    stopGeofencingService(mContext,geofenceRef).join()

                    startGeofencingServiceWithDelay(mContext, request)

                    val geofenceData = GeofenceData(
                        geofenceRef = geofenceRef,
                        geoJSON = geoJSON,
                        meta = meta,
                        status = GeofenceStatus.ONGOING
                    )

                    geofenceDbResult = async {
                        DBManager.insertGeofenceData(mContext, geofenceData)
                    }

                    geofenceDbResult?.await()

                    Log.d("MTS_GEOFENCING_LOG::","DB Insertion successful")
                }

                geofenceDbResult?.await()
                Log.d("MTS_GEOFENCING_LOG::","DB Insertion successful")

            } else{

                //check for existing geofence listening service
                val activeGeofenceRow = async {
                    DBManager.getActiveGeofenceRow(mContext)
                }.await()

                if (activeGeofenceRow !=null){
                    Log.d("MTS_GEOFENCING_LOG::","Geofence service already running")
                }else{

                    Log.d("MTS_GEOFENCING_LOG::","abortExisting == false")

                    startGeofencingServiceWithDelay(mContext, request)

                    val geofenceData = GeofenceData(
                        geofenceRef = geofenceRef,
                        geoJSON = geoJSON,
                        meta = meta,
                        status = GeofenceStatus.ONGOING
                    )

                    geofenceDbResult = async {
                        DBManager.insertGeofenceData(mContext, geofenceData)
                    }

                    geofenceDbResult?.await()
                    Log.d("MTS_GEOFENCING_LOG::","DB Insertion successful")
                }

            }

            withContext(Dispatchers.Main){
            }

            Log.d("MTS_GEOFENCING_LOG::","Sending geofenceRef back to React Native via callback")

            // Runs on a Default thread after any insert has completed. It receives the requested
            // ref in every branch, including the one where nothing new was started.
            callback(geofenceRef)

        }
    }

    /**
     * The ref is passed on, but stopGeofencingService aborts whichever row is active, and the
     * abort update is not awaited here.
     */
    fun abortGeofence(mContext: Context, geofenceRef: String?, promise: Promise){
        Log.d("MTS_GEOFENCING_LOG::","GeofencingService::abortGeofence")

        stopGeofencingService(mContext,geofenceRef)

    }

    fun checkGeofenceStatus(mContext: Context, geofenceRef: String, callback: (String) -> Unit) {

        Log.d("MTS_GEOFENCING_LOG::","GeofencingService::checkGeofenceStatus")
        // Looks the row up by ref and hands back the status enum's name, for example "ONGOING", or
        // NO_STATUS_FOUND's name when no row matches.
        serviceScope.launch {

            val geofenceRow = async {
                DBManager.getGeofenceRow(mContext,geofenceRef)
            }.await()

            val status = geofenceRow?.status?.name?: GeofenceStatus.NO_STATUS_FOUND.name


            Log.d("MTS_GEOFENCING_LOG::","GeofencingService::checkStatus::status - ${status}")

            withContext(Dispatchers.Main){
            }

            callback(status)

        }


    }

    //INTERNAL FUNCTIONS

    private fun createGeofencingServiceIntent(mContext:Context, request: GeofencingRequestData): Intent {
        // Copies the request fields into extras under fixed keys, and request_type marks the
        // intent as a start request for GeofencingService.
        val serviceIntent = Intent(mContext, GeofencingService::class.java).apply {
            putExtra("geofenceRef", request.geofenceRef)
            putExtra("abortExisting", request.abortExisting)
            putExtra("geoJson", request.geoJSON)
            putExtra("meta", request.meta)
            putExtra("request_type", "start_geofencing_request")
        }
        return serviceIntent
    }

    /**
     * Clears the entered flag first, so the new geofence starts as not entered. The launch returns
     * at once, and the actual start happens after a 5 second delay.
     */
    internal fun startGeofencingServiceWithDelay(mContext:ReactApplicationContext,request: GeofencingRequestData){

        GeofenceUtils.hasDriverEnteredGeofence = false

        val serviceIntent = createGeofencingServiceIntent(mContext, request)

        serviceScope.launch {
            delay(5.seconds.inWholeMilliseconds)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(serviceIntent)
                } else {
                    mContext.startService(serviceIntent)
                }

                Log.d("MTS_GEOFENCING_LOG::","GeofencingService::startGeofencingServiceWithDelay")
        }
    }

    /**
     * Stops whatever geofencing service is running, whichever ref is passed. The active row is
     * marked aborted in a separate coroutine, so that update may finish after this returns; its Job
     * lets a caller wait for it.
     */
    internal fun stopGeofencingService(mContext: Context,geofenceRef: String? = ""): Job {
        Log.d("MTS_GEOFENCING_LOG::","GeofencingService::stopGeofencingService")

        // The service is stopped and the flag is cleared synchronously; only the database update
        // is deferred.
        mContext.stopService(Intent(mContext, GeofencingService::class.java))
        GeofenceUtils.hasDriverEnteredGeofence = false

        return serviceScope.launch {

            DBManager.abortActiveGeofenceRow(mContext)

        }


    }

    /**
     * Deletes every geofence row in the background and returns before the deletion finishes.
     */
    fun flushGeofenceData(mContext: Context){
        Log.d("MTS_GEOFENCING_LOG::","GeofencingService::flushGeofenceData")
        serviceScope.launch {
            DBManager.deleteAllGeofences(mContext)
        }

    }


    /**
     * Unlike the geofence flush, this runs on the caller's thread, outside serviceScope.
     */
    fun flushTracesData(){
        Log.d("MTS_GEOFENCING_LOG::","::flushTracesData")
        DBManager.clearAll()
    }

}
