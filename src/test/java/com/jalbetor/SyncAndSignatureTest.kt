/*
 * Robolectric tests that get SyncModule from SyncPackage, start SyncManagerService from the intent
 * the module queued, and count SyncEventService starts while advancing the main looper's clock.
 * Together these checks cover the foreground notification, the repeat interval, the defaults and
 * the stop. Two further tests check Bezier length and TimedPoint velocity against hand-worked
 * points.
 */
package com.jalbetor

import android.app.Application
import android.os.Looper
import com.jalbetor.signatureUtils.Bezier
import com.jalbetor.signatureUtils.TimedPoint
import com.jalbetor.sync.SyncEventService
import com.jalbetor.sync.SyncManagerService
import com.jalbetor.sync.SyncModule
import com.jalbetor.sync.SyncPackage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncAndSignatureTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    /**
     * single() fails the test unless the package creates exactly one SyncModule for the recording
     * context.
     */
    private fun syncModule() =
        SyncPackage().createNativeModules(RecordingReactContext(app)).filterIsInstance<SyncModule>().single()

    /**
     * Drains the started-service queue, so each call counts only the SyncEventService starts made
     * since the previous call.
     */
    private fun syncEventStarts(): Int =
        generateSequence { shadowOf(app).nextStartedService }.count { it.component?.className == SyncEventService::class.java.name }

    @Test
    fun startSyncManagerRunsTheSyncTaskEveryIntervalUntilStopped() {
        val module = syncModule()
        // The interval is in milliseconds; the title and text become the notification's content.
        module.startSyncManager(2000.0, "Syncing trips", "3 events left")
        val intent = shadowOf(app).nextStartedService
        // The captured intent is fed to a Robolectric-built service, so onCreate and
        // onStartCommand (flags 0, start id 1) run inside the test.
        val controller = Robolectric.buildService(SyncManagerService::class.java, intent).create().startCommand(0, 1)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(3000, shadowOf(controller.get()).lastForegroundNotificationId)
        assertEquals("dispatch_sync_service", notification.channelId)
        assertEquals("Syncing trips", shadowOf(notification).contentTitle)
        assertEquals("3 events left", shadowOf(notification).contentText)
        assertEquals(R.drawable.ic_baseline_sync_24, notification.smallIcon.resId)
        mainLooper.idle()
        // With a 2000 ms period the counts since each call are: one run at once, one more at 2000
        // ms, then two more (4000 and 6000 ms) in the next 4000 ms.
        assertEquals(1, syncEventStarts())
        mainLooper.idleFor(Duration.ofMillis(2000))
        assertEquals(1, syncEventStarts())
        mainLooper.idleFor(Duration.ofMillis(4000))
        assertEquals(2, syncEventStarts())

        // stopSyncManager only records a stop request; destroy() runs the service's teardown,
        // after which 10 s of looper time start nothing.
        module.stopSyncManager()
        assertEquals(SyncManagerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller.destroy()
        mainLooper.idleFor(Duration.ofMillis(10_000))
        assertEquals(0, syncEventStarts())
    }

    @Test
    fun startSyncManagerWithoutArgumentsTakesTheDefaults() {
        syncModule().startSyncManager(null, null, null)
        val controller = Robolectric.buildService(SyncManagerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notification = shadowOf(shadowOf(controller.get()).lastForegroundNotification)
        assertEquals("Dispatch Sync Manager", notification.contentTitle)
        assertEquals("Syncing Events & Files", notification.contentText)
        mainLooper.idle()
        // Discards whatever was started at launch so the next count starts from zero.
        syncEventStarts()
        // With null arguments the period is 10 000 ms: nothing at 9 999 ms, one start at exactly
        // 10 000 ms.
        mainLooper.idleFor(Duration.ofMillis(9_999))
        assertEquals(0, syncEventStarts())
        mainLooper.idleFor(Duration.ofMillis(1))
        assertEquals(1, syncEventStarts())
        controller.destroy()
    }

    @Test
    fun bezierLengthSumsTheChordsOfElevenSamples() {
        // All four control points lie evenly on the line from (0,0) to (30,40), so the curve is
        // that segment, 50 long (a 3-4-5 triangle times 10).
        val curve = Bezier(TimedPoint(0f, 0f), TimedPoint(10f, 13.333333f), TimedPoint(20f, 26.666666f), TimedPoint(30f, 40f))
        assertEquals(50f, curve.length(), 0.01f)
        // Every point of this curve stays on the x axis between 0 and 100, so summed chords come
        // to 100 within the given tolerance.
        val corner = Bezier(TimedPoint(0f, 0f), TimedPoint(0f, 0f), TimedPoint(100f, 0f), TimedPoint(100f, 0f))
        assertEquals(100f, corner.length(), 1f)
    }

    @Test
    fun velocityIsDistanceOverElapsedMillisAndNanReadsAsZero() {
        // TimedPoint is built here from x and y only, so its private timestamp field is set by
        // reflection to fix the times.
        fun at(x: Float, y: Float, millis: Long) = TimedPoint(x, y).also {
            TimedPoint::class.java.getDeclaredField("timestamp").apply { isAccessible = true }.setLong(it, millis)
        }
        // The distance from (0,0) to (3,4) is 5 over 1100 − 1000 = 100 ms, giving 0.05 per
        // millisecond.
        assertEquals(0.05f, at(3f, 4f, 1100).velocityFrom(at(0f, 0f, 1000)), 1e-6f)
        // The same point at the same time gives 0 / 0, a float NaN, which the test expects back as
        // 0.
        assertEquals(0f, at(1f, 1f, 1000).velocityFrom(at(1f, 1f, 1000)), 0f)
    }
}
