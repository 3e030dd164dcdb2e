/*
 * Robolectric tests of syncing the trace queue over REST, with a MockWebServer standing in for the
 * backend. running() sets prefs as if MTS were initialised and started on Sdk.TRACK, and queue()
 * pushes LocationTraces and waits until their asynchronous inserts land. Tests then run TraceTask,
 * or start TraceService or TraceCheckService directly. They check the HTTP request, what the DAO
 * holds after each reply, failure counting, how fetch filters by sync mode, missing-sequence
 * reconciliation and the odometer.
 */
package com.lanvelin

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.lanvelin.mts.TraceQueue
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.intentService.TraceCheckService
import com.lanvelin.mts.intentService.TraceService
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.model.trace.LocationTrace
import com.lanvelin.mts.odometer.Odometer
import com.lanvelin.mts.task.TraceTask
import com.lanvelin.mts.utils.Config
import com.lanvelin.mts.utils.MTSServicePrefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig
import testing.Sdk
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(application = Application::class)
class TraceSyncTest {
    private val server = MockWebServer()
    private val app get() = Sdk.app
    private val prefs get() = MTSServicePrefs.getInstance(app)
    private val dao get() = DBManager.getInstance(app).traceDao()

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

    /** MTS initialised and started on track-1, syncing as the given config says. */
    private fun running(config: ConfigData.() -> Unit = {}) {
        Sdk.initialised(server.url("/").toString(), ConfigData().apply {
            // REST mode with the odometer off, so no distance events mix into the unsynced lists;
            // the caller's block runs last and can override both.
            mode = Config.SyncMode.REST.ordinal
            isOdometerEnabled = false
            config()
        })
        // As MtsRulesTest shows, a StartRequest with true restarts the sequence, so traces queued
        // here get seq 0, 1, 2 and so on.
        prefs.startData = StartRequest("dispatch-1", Sdk.TRACK, true, Sdk.token(), 1L)
        prefs.mtsStarted = true
    }

    private fun fix(lat: Double = 12.9716, lon: Double = 77.5946) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f
    }

    private fun unsynced(): List<Trace> = dao.getAllUnsyncedEvents(Sdk.TRACK)

    private fun queue(count: Int): List<Trace> {
        // Pushes are asynchronous, hence the wait; the result is sorted by seq since the DAO's
        // order is not relied on.
        repeat(count) { LocationTrace(app, fix()).push(app) }
        waitUntil("$count queued traces") { unsynced().size == count }
        return unsynced().sortedBy { it.seq }
    }

    @Test
    fun traceTaskSendsTheQueuedBatchOverRest() {
        running()
        queue(2)
        server.enqueue(MockResponse().setBody("{}"))

        // TraceTask queues TraceService, and running that service sends the batch.
        TraceTask(app).run()
        Sdk.runNextService(TraceService::class.java)

        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST /track/track-1/traces", "${request.method} ${request.path}")
        assertEquals("tenant-1", request.getHeader("X-COREOS-TID"))
        assertEquals(prefs.mAccessToken, request.getHeader("X-COREOS-ACCESS"))
        // The request id is built from the device id.
        assertEquals("MTS_dev-1", request.getHeader("X-COREOS-REQUEST-ID"))
        val sent = JSONObject(request.body.readUtf8()).getJSONArray("locationData")
        // Both queued traces go in one batch, in seq order 0 and 1.
        assertEquals(listOf(0, 1), List(sent.length()) { sent.getJSONObject(it).getInt("seq") })
        waitUntil("the batch marked processed") { unsynced().isEmpty() }
        assertEquals(0, prefs.httpFailureCount)
        // After a successful send the failure count is 0 and TraceService is started again for the
        // next batch.
        Sdk.awaitStart(TraceService::class.java)
    }

    @Test
    fun expiredTracesAreDeletedInsteadOfSent() {
        running()
        val fresh = queue(1).single()
        // Seq 99 with a timestamp two days old; this trace is deleted rather than sent.
        runBlocking { dao.insert(Trace("{}", false, 99, System.currentTimeMillis() - 2 * 86_400_000L, 0, false, 0f, Sdk.TRACK)) }
        server.enqueue(MockResponse().setBody("{}"))

        app.startService(Intent(app, TraceService::class.java))
        Sdk.runNextService(TraceService::class.java)

        val sent = JSONObject(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONArray("locationData")
        assertEquals(1, sent.length())
        assertEquals(fresh.seq, sent.getJSONObject(0).getLong("seq"))
        // Only the fresh trace remains, now processed, and nothing is left unsynced.
        waitUntil("the expired trace deleted") { dao.getTraces(0, 1000, Sdk.TRACK).size == 1 && unsynced().isEmpty() }
    }

    @Test
    fun failedSendsCountAttemptsAndTheFailureLimitEndsTheChain() {
        // With a limit of 2, the first 500 raises the trace's attempt and the failure count to 1
        // and TraceService is restarted.
        running { httpFailureLimit = 2 }
        queue(1)
        server.enqueue(MockResponse().setResponseCode(500))
        app.startService(Intent(app, TraceService::class.java))
        Sdk.runNextService(TraceService::class.java)
        waitUntil("one attempt") { unsynced().single().attempt == 1L }
        assertEquals(1, prefs.httpFailureCount)
        Sdk.awaitStart(TraceService::class.java)

        // A 200 without a body is a failure too; the second one reaches the limit.
        server.enqueue(MockResponse().setResponseCode(200))
        Sdk.runNextService(TraceService::class.java)
        waitUntil("two attempts") { unsynced().single().attempt == 2L }
        // The second failure reaches the limit: the count resets to 0 and, even 300 ms later, no
        // further service has started.
        waitUntil("the failure count reset at the limit") { prefs.httpFailureCount == 0 }
        Thread.sleep(300)
        assertNull(Sdk.nextStartedService())
    }

    @Test
    fun fetchSplitsBySyncModeAndWorker() {
        running()
        val traces = queue(2)
        // Only seq 1 gets an attempt, so fetch can be checked on traces with and without attempts.
        TraceQueue.increaseAttempt(listOf(traces[1]))
        waitUntil("an attempt recorded") { unsynced().any { it.attempt == 1L } }
        fun fetch(mode: Config.SyncMode, worker: Config.SyncMode) =
            TraceQueue.fetch(25, mode, worker, 1, Sdk.TRACK).map { it.seq }.sorted()

        // HYBRID mode with the MQTT worker fetches only the trace with no attempts, and REST mode
        // with the MQTT worker fetches nothing.
        assertEquals(listOf(0L), fetch(Config.SyncMode.HYBRID, Config.SyncMode.MQTT))
        assertEquals(listOf(0L, 1L), fetch(Config.SyncMode.MQTT, Config.SyncMode.MQTT))
        assertEquals(listOf(0L, 1L), fetch(Config.SyncMode.REST, Config.SyncMode.REST))
        assertEquals(emptyList<Long>(), fetch(Config.SyncMode.REST, Config.SyncMode.MQTT))
    }

    @Test
    fun missingSequenceCheckDeletesConfirmedTracesAndRequeuesMissingOnes() {
        running()
        val traces = queue(5)
        fun processAll() {
            TraceQueue.dequeue(unsynced())
            waitUntil("all processed") { unsynced().isEmpty() }
        }
        fun check(response: MockResponse) {
            server.enqueue(response)
            app.startService(Intent(app, TraceCheckService::class.java))
            Sdk.runNextService(TraceCheckService::class.java)
        }
        // Marks seq 0 to 4 processed so the check has a full range to ask about.
        processAll()

        // A failed check changes nothing.
        check(MockResponse().setResponseCode(500))
        val failed = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/devices/dev-1/apps/driver-app/missing-sequence", failed.requestUrl!!.encodedPath)
        // The range queried is the lowest to highest processed seq, starting from the first
        // trace's timestamp.
        assertEquals("0", failed.requestUrl!!.queryParameter("minSequenceNumber"))
        assertEquals("4", failed.requestUrl!!.queryParameter("maxSequenceNumber"))
        assertEquals(traces.first().ts.toString(), failed.requestUrl!!.queryParameter("start"))
        Thread.sleep(300)
        // After the 500 all five processed traces are still stored.
        assertEquals(5, dao.getTraces(0, 4, Sdk.TRACK).size)

        check(MockResponse().setBody("""{"data":{"missingSequenceNumbers":[2,3]}}"""))
        // Missing numbers are set back to unsynced, and the test expects getTraces over 0 to 4 to
        // be empty even while 2 and 3 sit unsynced.
        waitUntil("2 and 3 re-queued") { unsynced().map { it.seq }.sorted() == listOf(2L, 3L) }
        waitUntil("0, 1 and 4 deleted") { dao.getTraces(0, 4, Sdk.TRACK).isEmpty() }

        processAll()
        check(MockResponse().setBody("""{"data":{"missingSequenceNumbers":[]}}"""))
        // With nothing missing, every confirmed trace is deleted and the queue stays empty.
        waitUntil("everything confirmed and deleted") { DBManager.getProcessedSequences(Sdk.TRACK).second.first == 0L }
        assertTrue(unsynced().isEmpty())
    }

    @Test
    fun odometerAddsDistanceWithinTheSpeedLimitOnly() {
        running()
        val start = fix()
        Odometer.moveTo(app, start)
        // Sets the last update 10 s back, so the next move is timed over about 10 s.
        prefs.lastOdoUpdateTime = System.currentTimeMillis() - 10_000
        val near = fix(lat = 12.9725)
        Odometer.moveTo(app, near)
        // A 0.0009 degree latitude step is about 100 m; the stored distance keeps two decimals by
        // truncating, which the expected value copies.
        val expected = ((near.distanceTo(start) * 100).toInt()) / 100f
        assertEquals(expected, prefs.distance, 0f)
        assertEquals(near.latitude, prefs.lastOdometerLocation!!.latitude, 0.0)

        // 1 km within a second or so is faster than speedLimit: the fix is ignored.
        Odometer.moveTo(app, fix(lat = 12.9815))
        // The rejected fix leaves both the distance and the last odometer location unchanged.
        assertEquals(expected, prefs.distance, 0f)
        assertEquals(near.latitude, prefs.lastOdometerLocation!!.latitude, 0.0)
    }

    @Test
    fun traceTaskPushesTheDistanceOnTheOdometerPeriod() {
        running { isOdometerEnabled = true }
        prefs.distance = 12.34f

        // With the odometer on, TraceTask queues a DISTANCE_UPDATE event holding the stored
        // distance and records when it pushed it.
        TraceTask(app).run()

        waitUntil("the distance event") { unsynced().any { it.isEvent } }
        val event = JSONObject(unsynced().single { it.isEvent }.data).getJSONObject("event")
        assertEquals("DISTANCE_UPDATE", event.getString("name"))
        assertEquals(12.34, event.getJSONObject("data").getDouble("distance"), 0.001)
        assertTrue(prefs.odometerValuePushTime > 0)
    }
}
