/*
 * Runs the trace upload path against a real MQTT broker under Robolectric. Each test stores SDK
 * state with running(), queues location traces in the database, then starts TraceMqttService and
 * watches the rows. The first test checks a published batch through a second, subscribing client.
 * It then checks that stopping the queue processor from another thread disconnects, and that a
 * later batch connects again. The others check that an unreachable port counts one attempt without
 * a restart, and that an empty certificate switches the stored sync mode to REST; setUp must
 * register paho's service binder before any test connects.
 */
package com.lanvelin.mts

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.database.Trace
import com.lanvelin.mts.intentService.TraceMqttService
import com.lanvelin.mts.listener.MTSMqttListener
import com.lanvelin.mts.loader.MqttLoader
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.model.trace.LocationTrace
import com.lanvelin.mts.task.TraceTask
import com.lanvelin.mts.utils.Config
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.SSLUtil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import testing.Broker
import testing.Sdk
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(application = Application::class)
class TraceMqttTest {
    private lateinit var broker: Broker
    private val app get() = Sdk.app
    private val prefs get() = MTSServicePrefs.getInstance(app)
    private val dao get() = DBManager.getInstance(app).traceDao()
    /**
     * The same topic the subscriber listens on; its first segment matches the tenantId asserted in
     * the payload.
     */
    private val topic = "tenant-1/mts/v3/location-data/production"

    @Before
    fun setUp() {
        // Clears SDK state left by an earlier test before a fresh broker starts; tearDown resets
        // again and closes the broker.
        Sdk.reset()
        broker = Broker()
        // Android would bind paho's MqttService for MqttAndroidClient.
        val intent = Intent(app, MqttService::class.java)
        // Creates paho's MqttService through Robolectric and takes the binder from its onBind;
        // registering it for this intent makes bindService from MqttAndroidClient receive that
        // binder.
        val binder = Robolectric.buildService(MqttService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, MqttService::class.java), binder)
    }

    @After
    fun tearDown() {
        Sdk.reset()
        broker.close()
    }

    /**
     * The defaults point at the test broker with its client certificate; the REST-fallback test
     * passes no certificate text and the failed-publish test passes a port nothing listens on.
     */
    private fun running(certificate: String = broker.text("client.pem"), port: Int = broker.port) {
        // Stores MQTT as the sync mode (by ordinal) with the odometer off, plus the broker's host,
        // port, CA and client key, so the service connects over TLS.
        Sdk.initialised("http://localhost/", ConfigData().apply { mode = Config.SyncMode.MQTT.ordinal; isOdometerEnabled = false },
            Sdk.apiData(certificate, "localhost", port.toString(), broker.text("ca.pem"), broker.text("client.key")))
        // With start data saved and mtsStarted set, the code under test treats tracking of
        // Sdk.TRACK as started.
        prefs.startData = StartRequest("dispatch-1", Sdk.TRACK, true, Sdk.token(), 1L)
        prefs.mtsStarted = true
    }

    private fun unsynced(): List<Trace> = dao.getAllUnsyncedEvents(Sdk.TRACK)

    private fun queue(count: Int) {
        repeat(count) {
            LocationTrace(app, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 19.076; longitude = 72.8777; time = System.currentTimeMillis(); accuracy = 4f
            }).push(app)
        }
        // Polls until the database holds exactly count unsynced rows for the track.
        waitUntil("$count queued traces") { unsynced().size == count }
    }

    /** A second client of the broker that collects what arrives on the topic. */
    private fun subscriber(): LinkedBlockingQueue<String> {
        val received = LinkedBlockingQueue<String>()
        // MemoryPersistence keeps the subscriber's state off disk; its client id must differ from
        // the device's, since an MQTT broker drops an older connection that reuses an id.
        val client = MqttClient("ssl://localhost:${broker.port}", "test-subscriber", MemoryPersistence())
        client.connect(MqttConnectOptions().apply {
            socketFactory = SSLUtil.getSocketFactory(broker.file("ca.pem").path, broker.file("client.pem").path, broker.file("client.key").path, "")
        })
        // QoS 1; each payload is decoded with the platform charset and queued for poll().
        client.subscribe(topic, 1) { _, message -> received.add(String(message.payload)) }
        return received
    }

    /**
     * Used after TraceMqttService has been started, by TraceTask in the first test and by an
     * explicit startService in the others; the start is awaited before the service is run.
     */
    private fun runTraceMqttService() {
        Sdk.awaitStart(TraceMqttService::class.java)
        Sdk.runNextService(TraceMqttService::class.java)
    }

    @Test
    fun traceTaskPublishesTheBatchOverMqttWithTheDeviceCertificate() {
        running()
        queue(2)
        // Subscribing before TraceTask runs matters, because MQTT does not deliver a non-retained
        // message to a subscription made after it was published.
        val received = subscriber()

        TraceTask(app).run()
        runTraceMqttService()

        // Rows leave the unsynced list only once the publish was processed; the poll then waits up
        // to 10 s, and `!!` fails the test if no message arrived.
        waitUntil("the batch published and processed", timeoutMs = 30_000) { unsynced().isEmpty() }
        val payload = JSONObject(received.poll(10, TimeUnit.SECONDS)!!)
        assertEquals(Sdk.TRACK, payload.getString("trackId"))
        assertEquals("tenant-1", payload.getString("tenantId"))
        // Both queued traces travel in one message, as a data array of 2.
        assertEquals(2, payload.getJSONArray("data").length())
        // The service restarts itself for the next batch (after the REST and check starts TraceTask made).
        Sdk.awaitStart(TraceMqttService::class.java)

        // MTSService stops the processor on the main thread, which paho answers on: stop must not
        // wait for that answer (this thread holds the main looper while it joins).
        val stop = Thread { TraceQueueProcessor(app).stop() }.apply { isDaemon = true; start() }
        // The join is bounded, so a stop that blocks fails the assertion below instead of hanging
        // the test; the daemon flag keeps a stuck thread from holding the JVM open.
        stop.join(5_000)
        assertFalse(stop.isAlive)
        // Reads the broker's log file until it records the device client's disconnect.
        waitUntil("the broker saw the disconnect") { broker.text("mosquitto.log").contains("Client ${Sdk.DEVICE} disconnected") }

        // The next batch connects again.
        queue(1)
        runTraceMqttService()
        waitUntil("the next batch published", timeoutMs = 30_000) { unsynced().isEmpty() }
        // Only the newly queued trace is sent, so this batch holds 1 entry.
        assertEquals(1, JSONObject(received.poll(10, TimeUnit.SECONDS)!!).getJSONArray("data").length())
    }

    @Test
    fun aFailedPublishCountsAnAttemptAndDoesNotRestart() {
        // Binding port 0 picks a free port and use closes the socket at once, so nothing listens
        // there and the connect fails.
        running(port = java.net.ServerSocket(0).use { it.localPort })
        queue(1)

        app.startService(Intent(app, TraceMqttService::class.java))
        runTraceMqttService()

        // single() also asserts that the failed publish left exactly one row, now with attempt 1.
        waitUntil("the attempt", timeoutMs = 30_000) { unsynced().single().attempt == 1L }
        // Gives a restart time to appear before checking that none was started.
        Thread.sleep(300)
        assertNull(Sdk.nextStartedService())
    }

    @Test
    fun withoutACertificateTheConfigFallsBackToRest() {
        running(certificate = "")
        queue(1)

        app.startService(Intent(app, TraceMqttService::class.java))
        runTraceMqttService()

        // With no certificate the service stores REST as the mode instead of publishing, so the
        // row keeps attempt 0 and is not marked processed.
        waitUntil("REST mode stored") { prefs.config.mode == Config.SyncMode.REST.ordinal }
        assertEquals(0L, unsynced().single().attempt)
        assertTrue(unsynced().none { it.processed })

        // Onboarding data cleared (stopMTS does) after that check: the publish reports a failure.
        DBManager.clearOnboardingData(app)
        var published: Boolean? = null
        // The assertion right after this call needs onPublish to run before publish returns; a
        // callback on another thread would leave published null and fail.
        MqttLoader.getInstance(app).publish(emptyList(), object : MTSMqttListener {
            override fun onPublish(status: Boolean) { published = status }
        })
        assertEquals(false, published)
    }
}
