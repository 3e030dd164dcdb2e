/*
 * Persists SDK state in one private SharedPreferences file, reached through a process-wide
 * singleton. Simple values map straight to keys. The init and start requests, config and locations
 * are stored as Gson JSON and rebuilt on each read, so every get returns a new object, and a
 * missing or unreadable entry yields null or a default. Setting initData or startData also copies
 * their fields into the individual keys, so those keys hold whichever request was saved last.
 * Every write uses apply: the value is visible in memory at once and reaches disk in the
 * background.
 */
package com.lanvelin.mts.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.model.config.InitRequest
import com.lanvelin.mts.model.config.StartRequest
import java.util.Calendar

/**
 * What the SDK keeps between starts: the init and start requests (spread into the fields below),
 * running state, last fixes, odometer, sequence numbers and the sync bookkeeping.
 */
class MTSServicePrefs private constructor(context: Context) {
    /**
     * Using applicationContext keeps the singleton from holding on to an Activity that was passed
     * to getInstance.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("MTS_SERVICE_PREFS", Context.MODE_PRIVATE)

    /**
     * Setting it also sets device, tenant, base URL, token, app and config.
     */
    var initData: InitRequest?
        get() = JsonUtil.objectify(prefs.getString(INIT_DATA, null), InitRequest::class.java) as InitRequest?
        set(value) {
            // A null request is stored as the JSON text null, which reads back as null. The
            // derived keys keep their earlier values.
            prefs.edit().putString(INIT_DATA, JsonUtil.jsonify(value)).apply()
            if (value == null) return
            mtsDeviceID = value.mtsDeviceID
            mTenantId = value.tenantID
            mBaseURL = value.baseURL
            mAccessToken = value.accessToken
            appName = value.appName
            appVersion = value.appVersion
            // A request without configData resets config to ConfigData's defaults instead of
            // keeping the previous config.
            config = value.configData ?: ConfigData()
        }

    /**
     * Setting it also sets dispatch, track and token; resetSequence starts the numbering at 0.
     */
    var startData: StartRequest?
        get() = JsonUtil.objectify(prefs.getString(START_DATA, null), StartRequest::class.java) as StartRequest?
        set(value) {
            prefs.edit().putString(START_DATA, JsonUtil.jsonify(value)).apply()
            if (value == null) return
            dspId = value.dispatchID
            mtsTrackId = value.mtsTrackId
            // The start request's token overwrites the one from init, so mAccessToken always holds
            // the token from the most recent request.
            mAccessToken = value.accessToken
            // Only an explicit true resets the sequence; null or false leaves it alone. For
            // example, after five traces the stored value is 5, and a reset makes the next
            // incrementSeqNumber return 0.
            if (value.resetSequence == true) prefs.edit().putLong(SEQUENCE, 0L).apply()
        }

    var mtsStarted: Boolean
        get() = prefs.getBoolean(MTS_STARTED, false)
        set(value) = prefs.edit().putBoolean(MTS_STARTED, value).apply()

    /**
     * The string getters turn a missing key into an empty string, so callers check with
     * Utils.isEmpty rather than for null.
     */
    var dspId: String
        get() = prefs.getString(DSP_ID, null) ?: ""
        set(value) = prefs.edit().putString(DSP_ID, value).apply()

    var mAccessToken: String
        get() = prefs.getString(ACCESS_TOKEN, null) ?: ""
        set(value) = prefs.edit().putString(ACCESS_TOKEN, value).apply()

    var mtsDeviceID: String
        get() = prefs.getString(DEVICE_ID, null) ?: ""
        set(value) = prefs.edit().putString(DEVICE_ID, value).apply()

    var mTenantId: String
        get() = prefs.getString(TENANT_ID, null) ?: ""
        set(value) = prefs.edit().putString(TENANT_ID, value).apply()

    var mBaseURL: String
        get() = prefs.getString(BASE_URL, null) ?: ""
        set(value) = prefs.edit().putString(BASE_URL, value).apply()

    /**
     * Unlike the nearby strings, the track id stays null when it is unset.
     */
    var mtsTrackId: String?
        get() = prefs.getString(TRACK_ID, null)
        set(value) = prefs.edit().putString(TRACK_ID, value).apply()

    var appName: String
        get() = prefs.getString(APP_NAME, null) ?: ""
        set(value) = prefs.edit().putString(APP_NAME, value).apply()

    var appVersion: String?
        get() = prefs.getString(APP_VERSION, null)
        set(value) = prefs.edit().putString(APP_VERSION, value).apply()

    /**
     * The defaults of ConfigData until an init request brings its own.
     */
    var config: ConfigData
        get() = JsonUtil.objectify(prefs.getString(CONFIG, null), ConfigData::class.java) as ConfigData?
            ?: ConfigData()
        set(value) = prefs.edit().putString(CONFIG, JsonUtil.jsonify(value)).apply()

    /**
     * Only the fields of StoredLocation survive the round trip. Extras and other Location
     * properties, such as altitude and bearing, are lost.
     */
    var lastLocation: Location?
        get() = getLocation(LAST_LOCATION)
        set(value) = putLocation(LAST_LOCATION, value)

    var lastOdometerLocation: Location?
        get() = getLocation(LAST_ODOMETER_LOCATION)
        set(value) = putLocation(LAST_ODOMETER_LOCATION, value)

    var lastOdoUpdateTime: Long
        get() = prefs.getLong(LAST_ODO_UPDATE_TIME, 0L)
        set(value) = prefs.edit().putLong(LAST_ODO_UPDATE_TIME, value).apply()

    /**
     * The accumulated odometer value, 0 until something first sets it.
     */
    var distance: Float
        get() = prefs.getFloat(DISTANCE, 0f)
        set(value) = prefs.edit().putFloat(DISTANCE, value).apply()

    /**
     * Read-only here; it changes only through increaseHttpFailureCount and resetHttpFailureCount.
     */
    val httpFailureCount: Int
        get() = prefs.getInt(HTTP_FAILURE_COUNT, 0)

    val traceCheckStartTime: Long
        get() = prefs.getLong(TRACE_CHECK_START_TIME, 0L)

    val odometerValuePushTime: Long
        get() = prefs.getLong(ODOMETER_PUSH_TIME, 0L)

    /**
     * Returns the next sequence number: 0 for the first trace, then 1, 2 ...
     */
    @Synchronized
    fun incrementSeqNumber(): Long {
        // The read and the write happen under the instance lock, so two threads never get the same
        // number. The method returns the value from before the increment: a stored 7 returns 7 and
        // leaves 8.
        val seq = prefs.getLong(SEQUENCE, 0L)
        prefs.edit().putLong(SEQUENCE, seq + 1).apply()
        return seq
    }

    /**
     * Synchronized so that concurrent calls each add one; two calls starting from 3 leave 5.
     */
    @Synchronized
    fun increaseHttpFailureCount() = prefs.edit().putInt(HTTP_FAILURE_COUNT, httpFailureCount + 1).apply()

    fun resetHttpFailureCount() = prefs.edit().putInt(HTTP_FAILURE_COUNT, 0).apply()

    /**
     * Stamps the current wall-clock time. Utils.getInputData compares the age of this stamp with
     * config.missingSeqCheckDuration.
     */
    fun setTraceCheckStartTime() =
        prefs.edit().putLong(TRACE_CHECK_START_TIME, Calendar.getInstance().timeInMillis).apply()

    /**
     * Utils.getInputData compares the age of this stamp with config.odometerPushFrequency.
     */
    fun setOdometerValuePushTime() =
        prefs.edit().putLong(ODOMETER_PUSH_TIME, Calendar.getInstance().timeInMillis).apply()

    private fun putLocation(key: String, location: Location?) {
        // A null location clears the key, because putString with a null value removes it;
        // getLocation then returns null.
        val stored = location?.let {
            StoredLocation(it.provider, it.latitude, it.longitude, it.time, it.accuracy, it.speed)
        }
        prefs.edit().putString(key, stored?.let { JsonUtil.jsonify(it) }).apply()
    }

    private fun getLocation(key: String): Location? {
        val stored = JsonUtil.objectify(prefs.getString(key, null), StoredLocation::class.java)
                as StoredLocation? ?: return null
        // Builds a new Location on every read. Its provider is null if the stored provider was
        // null.
        return Location(stored.provider).apply {
            latitude = stored.latitude
            longitude = stored.longitude
            time = stored.time
            accuracy = stored.accuracy
            speed = stored.speed
        }
    }

    /**
     * A plain holder that Gson can write and read, used in place of Location itself.
     */
    private data class StoredLocation(
        val provider: String?,
        val latitude: Double,
        val longitude: Double,
        val time: Long,
        val accuracy: Float,
        val speed: Float
    )

    companion object {
        @Volatile
        private var instance: MTSServicePrefs? = null

        /**
         * Double-checked creation: after the first build, the volatile read skips the lock. Only
         * the first caller's application context is kept.
         */
        fun getInstance(context: Context): MTSServicePrefs =
            instance ?: synchronized(this) { instance ?: MTSServicePrefs(context).also { instance = it } }

        /**
         * These key names are the on-disk format; renaming one loses whatever existing installs
         * stored under the old name.
         */
        private const val INIT_DATA = "init_data"
        private const val START_DATA = "start_data"
        private const val MTS_STARTED = "mts_started"
        private const val DSP_ID = "dsp_id"
        private const val ACCESS_TOKEN = "access_token"
        private const val DEVICE_ID = "mts_device_id"
        private const val TENANT_ID = "tenant_id"
        private const val BASE_URL = "base_url"
        private const val TRACK_ID = "mts_track_id"
        private const val APP_NAME = "app_name"
        private const val APP_VERSION = "app_version"
        private const val CONFIG = "config"
        private const val LAST_LOCATION = "last_location"
        private const val LAST_ODOMETER_LOCATION = "last_odometer_location"
        private const val LAST_ODO_UPDATE_TIME = "last_odo_update_time"
        private const val DISTANCE = "distance"
        private const val SEQUENCE = "sequence"
        private const val HTTP_FAILURE_COUNT = "http_failure_count"
        private const val TRACE_CHECK_START_TIME = "trace_check_start_time"
        private const val ODOMETER_PUSH_TIME = "odometer_push_time"
    }
}
