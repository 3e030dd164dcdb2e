/*
 * Exercises geofencing through the React Native module and GeofencingService under Robolectric,
 * with location updates faked by ShadowLocationServices. Module tests call startGeofence,
 * checkGeofenceStatus, abortGeofence and the flush methods through RecordingPromise and read the
 * stored status. ready() must run first: it reports MTSService running, grants location,
 * initialises the SDK and stores start data. Service tests start GeofencingService with the extras
 * it reads, push fixes into the registered location callbacks, and read the events it emits
 * through RecordingReactContext and the traces it queues. The last test checks the distance
 * comparison at the circle's edge.
 */
package com.lanvelin.mts.geofencing

import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import com.lanvelin.PlatformCoreosMtsSdkModule
import com.lanvelin.R
import com.lanvelin.mts.MTSService
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.entities.GeofenceStatus
import com.lanvelin.mts.geofencing.model.GeoJsonData
import com.lanvelin.mts.geofencing.services.GeofencingService
import com.lanvelin.mts.geofencing.utils.GeofenceUtils
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.utils.MTSServicePrefs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.RecordingPromise
import testing.RecordingReactContext
import testing.Sdk
import testing.ShadowLocationServices
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowLocationServices::class])
class GeofencingTest {
    private val app get() = Sdk.app
    private lateinit var context: RecordingReactContext
    private lateinit var module: PlatformCoreosMtsSdkModule

    /** A 100 m circle; GeoJSON gives [longitude, latitude]. */
    private val circle = """{"type":"Feature","geometry":{"type":"Point","coordinates":[77.5946,12.9716]},"properties":{"radius":100.0}}"""

    @Before
    fun setUp() {
        Sdk.reset()
        // The shadow's callback list is shared across tests, so it is emptied before each one;
        // deliver relies on it holding only this test's requests.
        ShadowLocationServices.callbacks.clear()
        // Sdk.module() yields the recording context first and the module second.
        Sdk.module().let { context = it.first; module = it.second }
    }

    @After
    fun tearDown() = Sdk.reset()

    /** What Android reports while MTSService runs. */
    private fun mtsServiceRunning() {
        // The shadow ActivityManager then lists exactly one running service, MTSService, for any
        // code that asks which services run.
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, MTSService::class.java)
        }))
    }

    private fun ready() {
        mtsServiceRunning()
        Sdk.grantLocation()
        Sdk.initialised("http://localhost/")
        MTSServicePrefs.getInstance(app).startData = StartRequest("dispatch-1", Sdk.TRACK, true, Sdk.token(), 1L)
    }

    /**
     * Each call builds its own promise and blocks in await until the module settles it; callers
     * read value on success and code on rejection.
     */
    private fun start(ref: String?, abortExisting: Boolean = false, geoJson: String = circle, token: String = Sdk.token()) =
        RecordingPromise().also { module.startGeofence(token, ref, abortExisting, geoJson, "stop-9", it) }.await()

    private fun status(ref: String) = RecordingPromise().also { module.checkGeofenceStatus(ref, it) }.await().value

    /**
     * Sends one fused fix stamped with the current time to every registered callback, and fails at
     * once if the service has not requested locations yet.
     */
    private fun deliver(lat: Double, lon: Double) = ShadowLocationServices.callbacks.ifEmpty { error("no location request") }.forEach {
        it.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })))
    }

    private fun startService() = Intent(app, GeofencingService::class.java).apply {
        putExtra("geofenceRef", "gf-1")
        // The service receives the geometry as a parcelled GeoJsonData parsed from the same 100 m
        // circle, not as JSON text.
        putExtra("geoJson", Gson().fromJson(circle, GeoJsonData::class.java))
        putExtra("meta", "stop-9")
        putExtra("request_type", "start_geofencing_request")
    }.also { app.startForegroundService(it) }

    @Test
    fun startGeofenceStoresTheRowAndStartsTheServiceFiveSecondsLater() {
        ready()

        // The promise resolves with the given ref, and the row is ONGOING at once, while the
        // service start only comes later.
        assertEquals("gf-1", start("gf-1").value)

        assertEquals("ONGOING", status("gf-1"))
        // 8 s covers the delayed start, which the test name gives as five seconds.
        waitUntil("GeofencingService started", timeoutMs = 8_000) { Sdk.peekNextStartedService() != null }
        val intent = Sdk.nextStartedService()!!
        assertEquals(GeofencingService::class.java.name, intent.component?.className)
        assertEquals("gf-1", intent.getStringExtra("geofenceRef"))
        assertEquals("stop-9", intent.getStringExtra("meta"))
        assertEquals("start_geofencing_request", intent.getStringExtra("request_type"))
        // The radius is read from the parcelled properties: 100.0 from the circle, compared with
        // zero tolerance.
        assertEquals(100.0, intent.getParcelableExtra<GeoJsonData>("geoJson")!!.properties.radius, 0.0)
        // A null ref with abortExisting still resolves to a non-empty string.
        val blank = start(null, abortExisting = true).value as String
        assertNotEquals("", blank)
    }

    @Test
    fun startGeofenceChecksInOrder() {
        // Each code appears only once the check before it passes. A blank geoJson gives 2502, a
        // malformed one 2506, and a valid one while MTSService is not listed 2505. A token from
        // Sdk.token(-10) gives 2504, a fresh token 2500, and after location is granted and the
        // database initialised the result is 2501.
        assertEquals("2502", start("gf", geoJson = " ").code)
        assertEquals("2506", start("gf", geoJson = "{not geojson").code)
        assertEquals("2505", start("gf").code)
        mtsServiceRunning()
        assertEquals("2504", start("gf", token = Sdk.token(-10)).code)
        assertEquals("2500", start("gf").code)
        Sdk.grantLocation()
        DBManager.initDatabase(app)
        assertEquals("2501", start("gf").code)
    }

    @Test
    fun abortExistingReplacesTheActiveGeofenceAndOtherwiseKeepsIt() {
        ready()
        start("first")

        // Without abortExisting, a second start still resolves with its own ref, but it stores no
        // row for it and leaves the first ONGOING.
        assertEquals("second", start("second").value)
        assertEquals("NO_STATUS_FOUND", status("second"))
        assertEquals("ONGOING", status("first"))

        // With abortExisting, the first row turns ABORTED asynchronously, hence the wait, and the
        // new ref is ONGOING.
        start("third", abortExisting = true)
        waitUntil("first aborted") { status("first") == "ABORTED" }
        assertEquals("ONGOING", status("third"))
    }

    @Test
    fun theServiceSendsOneEventPerCrossingAndQueuesItsTraces() {
        ready()
        startService()
        // The service runs in the foreground, and its notification carries the geofence service
        // title string.
        val (service, _) = Sdk.runNextService(GeofencingService::class.java)
        assertEquals(app.getString(R.string.geofence_service_title),
            shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)

        deliver(12.9800, 77.5946)       // about 930 m north: outside
        // Fixes are handled off the test thread, so a short sleep gives a wrong event time to
        // appear; a first fix outside the circle emits nothing.
        Thread.sleep(300)
        assertTrue(context.emittedNames().isEmpty())
        deliver(12.9720, 77.5946)       // about 45 m: inside
        waitUntil("the entry") { context.emittedNames() == listOf("GEOFENCE_ENTRY") }
        deliver(12.9721, 77.5946)       // still inside: no new event
        // A second fix inside must not repeat GEOFENCE_ENTRY; the exact list in the exit check
        // below would catch an extra entry.
        Thread.sleep(300)
        deliver(12.9800, 77.5946)
        waitUntil("the exit") { context.emittedNames() == listOf("GEOFENCE_ENTRY", "GEOFENCE_EXIT") }
        // The payload of an emitted event joins the ref and meta with '#'.
        assertEquals("gf-1#stop-9", context.emitted.last().second)

        val dao = DBManager.getInstance(app).traceDao()
        // Each emitted crossing is also queued as a trace whose data JSON holds event.name; order
        // is not checked, hence the set.
        waitUntil("both event traces") { dao.getAllUnsyncedEvents(Sdk.TRACK).size == 2 }
        val names = dao.getAllUnsyncedEvents(Sdk.TRACK).map { JSONObject(it.data).getJSONObject("event").getString("name") }
        assertEquals(setOf("GEOFENCE_ENTRY", "GEOFENCE_EXIT"), names.toSet())
    }

    @Test
    fun aSecondStartKeepsOneRequestAndOneCollectorAndAStickyRestartRuns() {
        ready()
        startService()
        // Two starts with the same extras must leave one location request; a second callback would
        // double every event.
        Sdk.runNextService(GeofencingService::class.java)
        startService()
        val (service, _) = Sdk.runNextService(GeofencingService::class.java)
        assertEquals(1, ShadowLocationServices.callbacks.size)

        deliver(12.9720, 77.5946)
        waitUntil("the entry") { context.emittedNames().isNotEmpty() }
        // The sleep lets a duplicate entry from a second collector arrive before the list is
        // checked for exactly one.
        Thread.sleep(300)
        assertEquals(listOf("GEOFENCE_ENTRY"), context.emittedNames())

        // Android restarts a killed sticky service with no intent.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 3))
    }

    @Test
    fun abortStatusAndFlushes() {
        ready()
        start("gf-1")

        assertEquals(true, RecordingPromise().also { module.abortGeofence("gf-1", it) }.await().value)
        // Aborting stops GeofencingService and resolves true, while the row turns ABORTED later.
        assertEquals(GeofencingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        waitUntil("the row aborted") { status("gf-1") == GeofenceStatus.ABORTED.name }
        assertEquals("NO_STATUS_FOUND", status("unknown"))

        // Flushing geofence data removes the rows, so a known ref then reports NO_STATUS_FOUND
        // like an unknown one.
        assertEquals(true, RecordingPromise().also { module.flushGeofenceData(it) }.await().value)
        waitUntil("geofences flushed") { status("gf-1") == "NO_STATUS_FOUND" }
        // Queues a trace directly, so flushTracesData has a row to delete.
        GeofenceUtils.pushEventUsingEventTrace(app, "GEOFENCE_ENTRY", "m")
        val dao = DBManager.getInstance(app).traceDao()
        waitUntil("a queued trace") { dao.getAllUnsyncedEvents(Sdk.TRACK).isNotEmpty() }
        assertEquals(true, RecordingPromise().also { module.flushTracesData(it) }.await().value)
        waitUntil("traces flushed") { dao.getAllUnsyncedEvents(Sdk.TRACK).isEmpty() }
    }

    @Test
    fun theCircleTestCountsTheEdgeAsInside() {
        // 100 / 111 195 degrees of latitude is about 100 m north, since one degree on a sphere of
        // radius 6 371 km spans about 111 195 m.
        val lat = 12.9716 + 100 / 111_195.0
        // Location.distanceBetween gives the distance the radius is compared against, which need
        // not be exactly 100 m.
        val distance = FloatArray(1).also { Location.distanceBetween(lat, 77.5946, 12.9716, 77.5946, it) }[0].toDouble()
        fun inside(radius: Double) = GeofenceUtils.isPointInGeofence(lat, 77.5946, 12.9716, 77.5946, radius, true)
        fun outside(radius: Double) = GeofenceUtils.isPointInGeofence(lat, 77.5946, 12.9716, 77.5946, radius, false)

        // At a radius equal to the distance, the point counts as inside for both forms of the
        // check (final argument true and false); 0.5 m smaller puts it outside, and 0.5 m larger
        // keeps it inside.
        assertTrue(inside(distance))
        assertFalse(outside(distance))
        assertFalse(inside(distance - 0.5))
        assertTrue(outside(distance - 0.5))
        assertTrue(inside(distance + 0.5))
    }
}
