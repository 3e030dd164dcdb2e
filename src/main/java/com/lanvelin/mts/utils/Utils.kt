package com.lanvelin.mts.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.lanvelin.MTSSdkModule
import com.lanvelin.mts.ErrorConfig
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.model.ProcessorInput
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.model.trace.EventTrace
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import org.json.JSONObject

object Utils {
    private const val TAG = "MTS_Utils"

    fun isEmpty(value: String?): Boolean = value.isNullOrBlank()

    fun isMTSRunning(context: Context): Boolean = MTSServicePrefs.getInstance(context).mtsStarted

    /**
     * True when onboarding data for this device is stored, i.e. initMTS has onboarded it.
     */
    fun checkForRegistration(deviceId: String?): Boolean =
        !isEmpty(deviceId) && DBManager.getMqttOnboardingData(deviceId!!) != null

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun checkForMandatoryPermissions(context: Context): Boolean = hasLocationPermission(context)

    fun isConnectionAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isGooglePlayServicesUpdated(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * The token is a JWT: it is expired once its "exp" claim (seconds) has passed. A token that
     * can't be read counts as expired; one without "exp" never expires.
     */
    fun isTokenExpired(token: String?): Boolean {
        return try {
            val payload = token!!.split(".")[1]
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            claims.has("exp") && claims.getLong("exp") * 1000 <= Calendar.getInstance().timeInMillis
        } catch (e: Exception) {
            Tracer.debug(TAG, "isTokenExpired ${e.message}")
            true
        }
    }

    fun isTokenExpired(context: Context): Boolean = isTokenExpired(MTSServicePrefs.getInstance(context).mAccessToken)

    /**
     * Asks JS for a new access token: JS answers with refreshAccessToken.
     */
    fun startTokenService(context: Context) {
        val reactContext = MTSSdkModule.reactContext
        if (reactContext == null || !reactContext.hasActiveReactInstance()) {
            Tracer.debug(TAG, "startTokenService no React context")
            return
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("ACCESS_TOKEN_EXPIRED", ErrorConfig.ACCESS_TOKEN_EXPIRED)
    }

    /**
     * Traces older than the default maxTraceSession are not worth sending.
     */
    fun isTraceExpired(ts: Long): Boolean =
        Calendar.getInstance().timeInMillis - ts > ConfigData().maxTraceSession

    fun isLocationExpired(context: Context, location: Location?): Boolean =
        location == null || Calendar.getInstance().timeInMillis - location.time >
            MTSServicePrefs.getInstance(context).config.maxLocationAge

    fun isValidLocation(context: Context, location: Location?): Boolean =
        location != null && location.accuracy <= MTSServicePrefs.getInstance(context).config.distanceAccuracyLimit

    /**
     * The newest of the given fixes, or null when there is none.
     */
    fun getLatestLocation(context: Context, vararg locations: Location?): Location? =
        locations.filterNotNull().maxByOrNull { it.time }

    /**
     * Cuts (does not round) to the given number of decimals.
     */
    fun trim(value: Number, decimals: Int): Double =
        BigDecimal(value.toString()).setScale(decimals, RoundingMode.DOWN).toDouble()

    fun getAndroidDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getBatteryLevel(context: Context): Float? {
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level < 0 || scale <= 0) null else level * 100f / scale
    }

    fun getEnvironment(context: Context): String =
        Config.Environment.values()[MTSServicePrefs.getInstance(context).config.environment].name.lowercase()

    fun getBytePayload(payload: String): ByteArray = payload.toByteArray(Charsets.UTF_8)

    /**
     * The window length in milliseconds, as the missing-sequence API takes it.
     */
    fun findDuration(stis: Long, etis: Long): String = (etis - stis).toString()

    /**
     * The stored trace JSON, read back as what is sent (a trace without an event has none).
     */
    fun getEventsFromTraces(traces: List<Trace>, syncMode: Config.SyncMode): ArrayList<EventTrace> {
        Tracer.debug(TAG, "getEventsFromTraces ${traces.size} for $syncMode")
        return traces.mapNotNullTo(ArrayList()) { JsonUtil.objectify(it.data, EventTrace::class.java) as EventTrace? }
    }

    fun getInputData(context: Context): ProcessorInput {
        val prefs = MTSServicePrefs.getInstance(context)
        val config = prefs.config
        val now = Calendar.getInstance().timeInMillis
        return ProcessorInput(
            ConfigData.getSyncMode(config.mode),
            isCertificatePresent(context, prefs.mtsDeviceID),
            now - prefs.traceCheckStartTime >= config.missingSeqCheckDuration,
            now - prefs.odometerValuePushTime >= config.odometerPushFrequency
        )
    }

    /**
     * True when the device's onboarding data holds a certificate.
     */
    fun isCertificatePresent(context: Context, deviceId: String?): Boolean =
        !isEmpty(deviceId) && !isEmpty(DBManager.getMqttOnboardingData(deviceId!!)?.certificate)

    /**
     * Writes the PEM texts where SSLUtil.getFactory reads them.
     */
    fun putCertificateData(context: Context, rootCa: String, certificate: String, privateKey: String) {
        val dir = File(context.filesDir, "MTS")
        dir.mkdirs()
        File(dir, "AmazonRootCA1.cer").writeText(rootCa)
        File(dir, "certificatePem").writeText(certificate)
        File(dir, "private").writeText(privateKey)
    }
}
