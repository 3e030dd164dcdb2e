/*
 * Robolectric tests of the MTS rules, with the fused location and Play services availability
 * classes replaced by test shadows. Sdk.reset runs before and after each test so prefs, database
 * and shadow state from one test cannot leak into the next. The cases cover token expiry,
 * permission and registration checks, JsonUtil round trips, the sequence counter, the time gap
 * TraceGenerator needs between kept fixes, re-requesting fixes after a stop, and how old traces
 * and fixes may be.
 */
package com.lanvelin

import android.app.Application
import android.location.Location
import android.location.LocationManager
import com.lanvelin.mts.TraceGenerator
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.model.config.InitRequest
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.utils.JsonUtil
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Sdk
import testing.ShadowLocationServices
import testing.waitUntil

/**
 * The rules the MTS jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class,
    shadows = [ShadowLocationServices::class, ShadowLocationServices.ShadowGoogleApiAvailability::class])
class MtsRulesTest {
    private val app get() = Sdk.app
    /**
     * Fetched on each use, so every read goes through the instance for the current application.
     */
    private val prefs get() = MTSServicePrefs.getInstance(app)

    @Before
    fun setUp() = Sdk.reset()

    @After
    fun tearDown() = Sdk.reset()

    @Test
    fun tokenExpiryReadsTheJwtExpClaim() {
        // Sdk.token(60) counts as live and Sdk.token(-1) as expired; text that is not a token, and
        // the empty string, are both treated as expired.
        assertFalse(Utils.isTokenExpired(Sdk.token(60)))
        assertTrue(Utils.isTokenExpired(Sdk.token(-1)))
        assertTrue(Utils.isTokenExpired("opaque-token"))
        assertTrue(Utils.isTokenExpired(""))
    }

    @Test
    fun permissionAndRegistrationChecks() {
        // The check fails until Sdk.grantLocation grants the location permission.
        assertFalse(Utils.checkForMandatoryPermissions(app))
        Sdk.grantLocation()
        assertTrue(Utils.checkForMandatoryPermissions(app))

        // The database must exist before checkForRegistration runs; it turns true only once
        // onboarding data for Sdk.DEVICE is stored, and stays false for any other id, including
        // the empty one.
        DBManager.initDatabase(app)
        assertFalse(Utils.checkForRegistration(Sdk.DEVICE))
        DBManager.insertOnboardingData(Sdk.apiData())
        assertTrue(Utils.checkForRegistration(Sdk.DEVICE))
        assertFalse(Utils.checkForRegistration("other-device"))
        assertFalse(Utils.checkForRegistration(""))
    }

    @Test
    fun jsonUtilGivesNullForUnreadableText() {
        // Both malformed text and null give null instead of throwing, and jsonify then objectify
        // gives back a request equal to the first.
        assertNull(JsonUtil.objectify("not json at all {", InitRequest::class.java))
        assertNull(JsonUtil.objectify(null, InitRequest::class.java))
        val request = Sdk.initRequest("http://localhost/")
        assertEquals(request, JsonUtil.objectify(JsonUtil.jsonify(request), InitRequest::class.java))
    }

    @Test
    fun sequenceNumbersRiseAndResetSequenceStartsAgain() {
        // The counter hands out its current value and then increments it: 0, 1, 2.
        assertEquals(listOf(0L, 1L, 2L), List(3) { prefs.incrementSeqNumber() })
        // With the StartRequest's boolean false the count goes on at 3; with it true the next
        // number restarts at 0.
        prefs.startData = StartRequest("d", Sdk.TRACK, false, Sdk.token(), 1L)
        assertEquals(3L, prefs.incrementSeqNumber())
        prefs.startData = StartRequest("d", Sdk.TRACK, true, Sdk.token(), 1L)
        assertEquals(0L, prefs.incrementSeqNumber())
    }

    @Test
    fun fixesFasterThanHalfTheIntervalAreDropped() {
        Sdk.initialised("http://localhost/")
        prefs.startData = StartRequest("d", Sdk.TRACK, true, Sdk.token(), 1L)
        prefs.mtsStarted = true
        val generator = TraceGenerator(app)
        val now = System.currentTimeMillis()
        fun fix(time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.97; longitude = 77.59; this.time = time; accuracy = 5f
        }

        // Fixes at 0, 4 999 and 5 000 ms: the middle one is dropped, so only two traces are stored
        // and lastLocation is the last kept fix.
        generator.onLocationChanged(fix(now))
        generator.onLocationChanged(fix(now + 4_999))
        generator.onLocationChanged(fix(now + 5_000))

        val dao = DBManager.getInstance(app).traceDao()
        // Traces are inserted asynchronously, so the test waits for two and then rechecks after
        // 200 ms to catch a late third insert.
        waitUntil("two traces") { dao.getAllUnsyncedEvents(Sdk.TRACK).size == 2 }
        Thread.sleep(200)
        assertEquals(2, dao.getAllUnsyncedEvents(Sdk.TRACK).size)
        assertEquals(now + 5_000, prefs.lastLocation?.time)
    }

    @Test
    fun aStartAfterStopRequestsFusedFixesAgain() {
        Sdk.grantLocation()
        Sdk.initialised("http://localhost/")
        prefs.mtsStarted = true
        // Cleared so the size check counts only the location requests made in this test.
        ShadowLocationServices.callbacks.clear()
        val generator = TraceGenerator(app)

        generator.start()
        generator.stop()
        // stop() removes the callback start() registered, and a second start() registers exactly
        // one again.
        assertTrue(ShadowLocationServices.callbacks.isEmpty())
        generator.start()
        assertEquals(1, ShadowLocationServices.callbacks.size)
        generator.stop()
    }

    @Test
    fun tracesAndFixesExpire() {
        val now = System.currentTimeMillis()
        assertFalse(Utils.isTraceExpired(now))
        // A trace 25 hours old is expired and a fresh one is not.
        assertTrue(Utils.isTraceExpired(now - 25 * 60 * 60 * 1000L))

        // A null fix counts as expired; a fix from now is current and one 16 s old is expired.
        assertTrue(Utils.isLocationExpired(app, null))
        assertFalse(Utils.isLocationExpired(app, Location("gps").apply { time = now }))
        assertTrue(Utils.isLocationExpired(app, Location("gps").apply { time = now - 16_000 }))
    }
}
