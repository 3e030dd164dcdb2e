/*
 * Robolectric tests of PlatformCoreosMtsSdkModule, the React Native bridge to MTS, against a
 * MockWebServer that stands in for the backend. Each test resets Sdk state and starts the server,
 * then shuts it down afterward. Most tests call a module method with a RecordingPromise and await
 * its resolve or reject code. They then run the service that call queued with Sdk.runNextService,
 * and check prefs, stored traces, onboarding data and the notification. The last tests cover
 * database creation, the schema migrations and the boot receiver in the manifest.
 */
package com.lanvelin

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.lanvelin.mts.MTSService
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.DBMigration
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.intentService.TraceMqttService
import com.lanvelin.mts.intentService.TraceService
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.network.MtsApi
import com.lanvelin.mts.network.NetworkClient
import com.lanvelin.mts.receivers.BootCompleteReceiver
import com.lanvelin.mts.task.TraceTask
import com.lanvelin.mts.utils.MTSServicePrefs
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.create
import testing.RecordingPromise
import testing.Sdk
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MtsSdkTest {
    /**
     * A new server per test instance; baseUrl reads its port, so it is valid only after setUp has
     * started it.
     */
    private val server = MockWebServer()
    private val baseUrl get() = server.url("/").toString()
    private val app get() = Sdk.app
    private val prefs get() = MTSServicePrefs.getInstance(app)

    @Before
    fun setUp() {
        Sdk.reset()
        server.start()
    }

    @After
    fun tearDown() {
        Sdk.reset()
        server.shutdown()
    }

    /**
     * Only unsynced traces of Sdk.TRACK are returned; processed ones do not appear.
     */
    private fun traces(): List<Trace> = DBManager.getInstance(app).traceDao().getAllUnsyncedEvents(Sdk.TRACK)

    private fun fix(time: Long, lat: Double = 28.6139, lon: Double = 77.2090) =
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.time = time; accuracy = 5f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    /** startMTS is private, as JS reaches it through the bridge's reflection. */
    private fun startMts(module: PlatformCoreosMtsSdkModule, json: String) = RecordingPromise().also {
        // getDeclaredMethod must match the exact parameter types; a renamed or re-typed method
        // fails here with NoSuchMethodException, before any assertion.
        PlatformCoreosMtsSdkModule::class.java.getDeclaredMethod("startMTS", String::class.java, com.facebook.react.bridge.Promise::class.java)
            .apply { isAccessible = true }.invoke(module, json, it)
    }.await()

    @Test
    fun initMtsOnboardsTheDeviceThenInitsTheService() {
        Sdk.grantLocation()
        // The only queued response is the onboarding reply; its certificate is what the database
        // is later checked for.
        server.enqueue(MockResponse().setBody(
            """{"data":{"deviceId":"dev-1","message":"ok","rootCa":"CA","certificate":"CERT","privateKey":"KEY",
               "mqttBrokerEndpoint":"localhost","mqttBrokerPort":"8883","mqttConnectionVariant":"v3"}}"""))
        val (_, module) = Sdk.module()

        // initMTS onboards the device over HTTP and resolves true only after that reply is stored.
        val promise = RecordingPromise().also { module.initMTS(Sdk.initJson(baseUrl), it) }.await()

        assertEquals(true, promise.value)
        val onboard = server.takeRequest()
        // The device id in the path comes from the init JSON, and the tenant header carries its
        // tenant id.
        assertEquals("POST /devices/dev-1/onboard", "${onboard.method} ${onboard.path}")
        assertEquals("tenant-1", onboard.getHeader("X-COREOS-TID"))
        assertEquals("CERT", DBManager.getMqttOnboardingData(Sdk.DEVICE)?.certificate)
        // runNextService runs the service the module queued; its intent marks an "init" request,
        // and running it stores the device id and base URL in prefs.
        val (_, intent) = Sdk.runNextService(MTSService::class.java)
        assertEquals("init", intent.getStringExtra("request_type"))
        assertEquals(Sdk.DEVICE, prefs.mtsDeviceID)
        assertEquals(baseUrl, prefs.mBaseURL)
    }

    @Test
    fun initMtsRejectsBadFieldsExpiredTokenPermissionsAndOnboardingFailures() {
        val (_, module) = Sdk.module()
        fun init(json: String) = RecordingPromise().also { module.initMTS(json, it) }.await().code

        // Malformed JSON and a blank tenant both give 2502.
        assertEquals("2502", init("{not json"))
        assertEquals("2502", init(Sdk.initJson(baseUrl).replace("tenant-1", " ")))
        // An expired token gives 2504, and with every field valid but no location permission the
        // code is 2500.
        assertEquals("2504", init(Sdk.initJson(baseUrl, token = Sdk.token(-60))))
        assertEquals("2500", init(Sdk.initJson(baseUrl)))
        Sdk.grantLocation()
        server.enqueue(MockResponse().setResponseCode(401))
        // Once permission is granted the request reaches the server, and its 401 is passed through
        // as the reject code.
        assertEquals("401", init(Sdk.initJson(baseUrl)))
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the call rejects with 2501; none of these failed inits starts a
        // service.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("2501", init(Sdk.initJson(baseUrl)))
        assertNull(Sdk.nextStartedService())
    }

    @Test
    fun startMtsQueuesLocationFixesAsTracesAndStopMtsEndsTracking() {
        Sdk.grantLocation()
        Sdk.initialised(baseUrl)
        val (_, module) = Sdk.module()
        // startMts resolves true, and running the queued MTSService sets mtsStarted and posts the
        // foreground notification with the geofence icon.
        assertEquals(true, startMts(module, Sdk.startJson()).value)
        val (started, _) = Sdk.runNextService(MTSService::class.java)
        assertTrue(prefs.mtsStarted)
        assertEquals(R.mipmap.ic_geofence_notification, shadowOf(started).lastForegroundNotification.smallIcon.resId)

        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val now = System.currentTimeMillis()
        // Two fixes 10 s apart, with the main looper advanced between them, give traces with seq 0
        // and 1.
        shadowOf(locationManager).simulateLocation(fix(now))
        // Android delivers GPS fixes no faster than the requested interval (locationFrequency).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(locationManager).simulateLocation(fix(now + 10_000))
        waitUntil("two traces") { traces().size == 2 }
        assertEquals(listOf(0L, 1L), traces().map { it.seq }.sorted())
        // Each is a location trace, not an event, and the first entry of its data's id array is
        // "dispatch-1".
        assertTrue(traces().all { !it.isEvent && JSONObject(it.data).getJSONArray("id").getString(0) == "dispatch-1" })

        // The service stops itself only once the track's queue is empty.
        RecordingPromise().also { module.flushTracesData(it) }.await()
        waitUntil("an empty queue") { traces().isEmpty() }
        // Running the service for stopMTS clears mtsStarted and dspId and deletes the device's
        // onboarding data.
        RecordingPromise().also { module.stopMTS(it) }.await()
        val (service, _) = Sdk.runNextService(MTSService::class.java)
        assertFalse(prefs.mtsStarted)
        assertEquals("", prefs.dspId)
        assertNull(DBManager.getMqttOnboardingData(Sdk.DEVICE))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startMtsRejectsInTheCodesOrder() {
        val (_, module) = Sdk.module()
        // An empty track id gives 2502, an expired token 2504, and no location permission 2500.
        assertEquals("2502", startMts(module, Sdk.startJson().replace("track-1", "")).code)
        assertEquals("2504", startMts(module, Sdk.startJson(token = Sdk.token(-60))).code)
        assertEquals("2500", startMts(module, Sdk.startJson()).code)
        Sdk.grantLocation()
        DBManager.initDatabase(app)
        // With permission granted and only the database created, the code is 2501.
        assertEquals("2501", startMts(module, Sdk.startJson()).code)
    }

    @Test
    fun anExpiredFixMakesTheTimerQueueAnEmptyTrace() {
        Sdk.grantLocation()
        // A locationFrequency of 100 and no simulated fix mean the timer itself produces the
        // trace.
        Sdk.initialised(baseUrl, ConfigData().apply { locationFrequency = 100 })
        val (_, module) = Sdk.module()
        startMts(module, Sdk.startJson())
        Sdk.runNextService(MTSService::class.java)

        waitUntil("the heartbeat trace", timeoutMs = 15_000) { traces().isNotEmpty() }
        // The test expects that trace's lat to be 999.0 rather than a real coordinate.
        assertEquals(999.0, JSONObject(traces().first().data).getDouble("lat"), 0.0)
    }

    @Test
    fun pushEventQueuesAnEventTraceWhileMtsRunsAndTheProcessorStartsSync() {
        Sdk.grantLocation()
        Sdk.initialised(baseUrl)
        val (_, module) = Sdk.module()
        // Before startMts the event is accepted, but no trace is stored.
        RecordingPromise().also { module.pushEvent("DELIVERED", "order-7", it) }.await()
        Sdk.runNextService(MTSService::class.java)
        assertTrue(traces().isEmpty())

        startMts(module, Sdk.startJson())
        Sdk.runNextService(MTSService::class.java)
        RecordingPromise().also { module.pushEvent("DELIVERED", "order-7", it) }.await()
        Sdk.runNextService(MTSService::class.java)
        // After start the event is queued as a trace with isEvent set, holding the name and the
        // meta value.
        waitUntil("the event trace") { traces().any { it.isEvent } }
        val event = JSONObject(traces().single { it.isEvent }.data).getJSONObject("event")
        assertEquals("DELIVERED", event.getString("name"))
        assertEquals("order-7", event.getJSONObject("data").getString("meta"))
        // The first trace of a track carries the app version and the device.
        assertEquals("1.2.6", JSONObject(traces().single { it.isEvent }.data).getString("app_ver"))

        // The queue now holds an event, so the next start command runs TraceQueueProcessor.
        app.startService(Intent(app, MTSService::class.java))
        Sdk.runNextService(MTSService::class.java)
        // The test expects TraceMqttService to start; after that intent is taken off the queue,
        // TraceService starts too.
        Sdk.awaitStart(TraceMqttService::class.java)
        Sdk.nextStartedService()
        Sdk.awaitStart(TraceService::class.java)
    }

    @Test
    fun refreshAccessTokenRebuildsTheClientAndDropsAnExpiredToken() {
        Sdk.initialised(baseUrl)
        val (_, module) = Sdk.module()
        val fresh = Sdk.token(7200)

        // refreshAccessToken resolves true; running the service stores the token, and a rebuilt
        // Retrofit client sends it in the X-COREOS-ACCESS header.
        assertEquals(true, RecordingPromise().also { module.refreshAccessToken(fresh, it) }.await().value)
        Sdk.runNextService(MTSService::class.java)
        assertEquals(fresh, prefs.mAccessToken)
        server.enqueue(MockResponse().setBody("{}"))
        NetworkClient.getRetrofitClient(app).create<MtsApi>().onboardDevice("dev-1").execute()
        assertEquals(fresh, server.takeRequest().getHeader("X-COREOS-ACCESS"))

        // An expired token starts no service, and the stored token stays the fresh one.
        RecordingPromise().also { module.refreshAccessToken(Sdk.token(-5), it) }.await()
        assertNull(Sdk.nextStartedService())
        assertEquals(fresh, prefs.mAccessToken)
    }

    @Test
    fun anExpiredTokenDuringTrackingAsksJsForANewOne() {
        Sdk.initialised(baseUrl)
        val (context, _) = Sdk.module()
        // An expired token in prefs makes TraceTask emit ACCESS_TOKEN_EXPIRED through the recorded
        // React context.
        prefs.mAccessToken = Sdk.token(-30)

        TraceTask(app).run()

        assertTrue(context.emittedNames().contains("ACCESS_TOKEN_EXPIRED"))
    }

    @Test
    fun databaseIsCreatedAndAnOlderFileIsRebuilt() {
        // Builds a version 1 database file with one row, so initDatabase meets an older schema.
        app.openOrCreateDatabase("MTS_DATABASE", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE events_table (data TEXT NOT NULL, isEvent INTEGER NOT NULL, seq INTEGER NOT NULL, ts INTEGER, attempt INTEGER NOT NULL, processed INTEGER NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT)")
            it.execSQL("INSERT INTO events_table (data, isEvent, seq, ts, attempt, processed) VALUES ('{}', 0, 1, 1, 0, 0)")
            it.version = 1
        }
        val db = DBManager.initDatabase(app).openHelper.writableDatabase
        val tables = db.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        // Table names are lowercased before comparing, since the stored case may differ.
        assertTrue(tables.map { it.lowercase() }.containsAll(listOf("events_table", "geofence_data", "onboarding_details_table")))
        // The old row is gone, and the file ends at version 6 with all three tables.
        assertEquals(0, db.query("SELECT * FROM EVENTS_TABLE").use { it.count })
        assertEquals(6, db.version)
    }

    @Test
    fun migrationsOneToTwoAndTwoToThreeApply() {
        // The raw helper opens at version 1 with the old table; onUpgrade does nothing because the
        // migrations are applied by hand below.
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(app).name("old.db").callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) =
                    db.execSQL("CREATE TABLE events_table (data TEXT NOT NULL, isEvent INTEGER NOT NULL, seq INTEGER NOT NULL, ts INTEGER, attempt INTEGER NOT NULL, processed INTEGER NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT)")
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build())
        val db = helper.writableDatabase
        fun columns() = db.query("PRAGMA table_info(events_table)").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
        }

        // MIGRATION_1_2 adds a distance column to events_table.
        DBMigration.MIGRATION_1_2.migrate(db)
        assertTrue(columns().contains("distance"))
        db.execSQL("INSERT INTO events_table (data, isEvent, seq, ts, attempt, processed) VALUES ('{}', 0, 1, 1, 0, 0)")
        // After MIGRATION_2_3 the columns are in this order, with id last, and the row inserted
        // before it is gone.
        DBMigration.MIGRATION_2_3.migrate(db)
        assertEquals(listOf("data", "isEvent", "seq", "ts", "attempt", "processed", "distance", "id"), columns())
        assertEquals(0, db.query("SELECT * FROM events_table").use { it.count })
        helper.close()
    }

    @Test
    fun bootCompleteReceiverIsRegistered() {
        // queryBroadcastReceivers reads the merged manifest, so this checks that
        // BootCompleteReceiver is declared for BOOT_COMPLETED.
        val receivers = app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED), 0)
        assertTrue(receivers.any { it.activityInfo.name == BootCompleteReceiver::class.java.name })
    }
}
