/*
 * A foreground service that, once started, repeatedly starts SyncEventService from a main-looper
 * handler and acquires a wake lock on each run. onStartCommand reads the interval and notification
 * text from the intent, creates the channel, posts the notification and enters the foreground,
 * then restarts the repeating runnable. The handler, runnableCode and interval are shared state.
 * The runnable reads interval each time it reschedules, so a later start command changes the
 * period of the runs that follow. onDestroy removes the pending runnable, which ends the loop.
 */
package com.jalbetor.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.jalbetor.R
import com.lanvelin.mts.utils.Tracer
import com.facebook.react.HeadlessJsTaskService

class SyncManagerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again after interval ms, so one post starts a loop that continues
     * until removeCallbacks is called.
     */
    private val runnableCode: Runnable = object : Runnable {
        override fun run() {
            val context: Context = getApplicationContext()
            val myIntent = Intent(
                context,
                SyncEventService::class.java
            )
            context.startService(myIntent)
            // Keeps the CPU awake so that the headless task can start while the device would
            // otherwise sleep.
            HeadlessJsTaskService.acquireWakeLockNow(context)
            handler.postDelayed(this, interval)
        }
    }
    override fun onCreate() {
        Tracer.debug(
            TAG, "onCreate ")
        super.onCreate()
    }
    override fun onDestroy() {
        super.onDestroy()
        removeCallBacksIfAny()
    }

    /**
     * Milliseconds between runs. It stays 10000 until a start command supplies a value.
     */
    private var interval: Long = 10000
    private var notifTitle = "Dispatch Sync Manager"
    private var notifText = "Syncing Events & Files"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try{
            Tracer.debug( TAG, "onStartCommand ")
            if (intent != null) {
                // Read as a double because SyncModule stores a Double. A value such as 2500.7
                // truncates to 2500 ms.
                interval = intent.getDoubleExtra("interval", 10000.0).toLong()
                notifText = intent.getStringExtra("ntext") ?: notifText
                notifTitle = intent.getStringExtra("ntitle") ?: notifTitle
            }
            createNotificationChannel()
            val notification = getNotification()
            updateNotification(notification)
            // From Android 12 the foreground start declares the data-sync service type. Older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startForeground(
                    NOTIF_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(NOTIF_ID, notification)
            }
            // Removing before posting means repeated start commands leave one loop running instead
            // of stacking copies.
            removeCallBacksIfAny()
            handler.post(runnableCode)
        } catch (e: Exception) {
            Tracer.debug(TAG, "onStartCommand ${e.message}")
        }
        // If the system kills the service, it may recreate it with a null intent. In that case the
        // null check skips the extras and the field defaults apply.
        return Service.START_STICKY
    }



    private fun removeCallBacksIfAny() {
        Tracer.debug( TAG, "removeCallBacksIfAny ")
        try {
            handler.removeCallbacks(runnableCode)
        } catch (e: Exception) {
            Tracer.debug(TAG, "removeCallBacksIfAny ${e.message}")
        }
    }



    private fun getNotification(): Notification {
        val builder: NotificationCompat.Builder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the one registered in createNotificationChannel, which
            // onStartCommand calls before building the notification.
            builder = NotificationCompat.Builder(this, "dispatch_sync_service")
        } else {
            builder = NotificationCompat.Builder(this)
        }

        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(notifTitle)
        bigTextStyle.bigText(notifText)

        val notification = builder.setStyle(bigTextStyle)
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setOngoing(true)
            .setSound(null)
            .setSmallIcon(R.drawable.ic_baseline_sync_24)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        return notification
    }

    private fun updateNotification(notification: Notification?) {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same NOTIF_ID as startForeground, so both refer to one notification.
        notificationManager.notify(NOTIF_ID, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0. Earlier versions use the builder
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel("dispatch_sync_service", "Dispatch Sync Service", NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableLights(false)
            notificationChannel.setSound(null, null)
            notificationChannel.setShowBadge(false)
            notificationChannel.setDescription("Dispatch service for syncing of events and Files")
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        private const val NOTIF_ID = 3000
        private const val TAG = "JalbeTorModuleSyncManagerService"
    }
}
