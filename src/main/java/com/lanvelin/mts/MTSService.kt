/*
 * Runs as a started, unbound foreground service that carries out commands sent as intents and
 * keeps trace generation and upload going between them. onCreate builds the database, the
 * TraceGenerator, the TraceQueueProcessor and the prefs that every later call uses. Each
 * onStartCommand enters the foreground and handles the "request_type" extra, mostly by saving its
 * "request" payload to the prefs. It then either stops the service or starts and stops the
 * generator and queue processor to match the running state and the trace queue.
 */
package com.lanvelin.mts

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.lanvelin.R
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.model.DistanceUpdatePayload
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.model.config.InitRequest
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.model.config.TokenRefreshPayload
import com.lanvelin.mts.model.trace.Event
import com.lanvelin.mts.model.trace.EventTrace
import com.lanvelin.mts.model.trace.NewEvent
import com.lanvelin.mts.network.NetworkClient
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.utils.Utils

class MTSService : Service() {

    /**
     * Holds the request, token and ID data that the commands save; it is assigned in onCreate, so
     * it cannot be used before that runs.
     */
    private lateinit var  mtsServicePrefs: MTSServicePrefs
    private lateinit var  traceGenerator: TraceGenerator
    private lateinit var  traceQueueProcessor: TraceQueueProcessor


    companion object {
        private const val TAG = "MTS_MTSService"
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * intents handled in onStartCommand.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        DBManager.initDatabase(applicationContext)
        traceGenerator = TraceGenerator(applicationContext)
        traceQueueProcessor = TraceQueueProcessor(applicationContext)

        mtsServicePrefs = MTSServicePrefs.getInstance(applicationContext)
    }

    override fun onStartCommand(
        intent: Intent?, flags: Int, startId: Int
    ): Int {
        Tracer.debug(TAG, " onStartCommand  ")
        super.onStartCommand(intent, flags, startId)
        // Runs for every command, including a null intent or an unknown request type, before any
        // branch is taken.
        makeForeground()

        // A null intent or a missing extra makes the subject null, which falls into the empty else
        // branch.
        when (intent?.getStringExtra("request_type")) {
            "init" -> {
                // The cast throws if the request extra is missing or of another type.
                mtsServicePrefs.initData = intent.getSerializableExtra("request") as InitRequest
            }

            "start_loc_gen" -> {
                mtsServicePrefs.startData = intent.getSerializableExtra("request") as StartRequest
                mtsServicePrefs.mtsStarted = true
                // The current generator is stopped before a fresh one is built and started for the
                // new start data.
                traceGenerator.stop()
                traceGenerator = TraceGenerator(applicationContext)
                traceGenerator.start()
            }

            "stop_loc_gen" -> {
                // This branch only stops the generator and resets the stored data; the checks
                // after the when decide whether the service itself stops.
                traceGenerator.stop()
                mtsServicePrefs.dspId = ""
                DBManager.clearOnboardingData(applicationContext)
                mtsServicePrefs.mtsStarted = false
            }

            "token_refresh" -> {
                val tokenPayload: TokenRefreshPayload =
                    intent.getSerializableExtra("request") as TokenRefreshPayload
                mtsServicePrefs.mAccessToken = tokenPayload.token
                // The client is rebuilt only after the new token has been stored in the prefs.
                NetworkClient.updateRetrofitClient(applicationContext)
            }

            "event" -> {
                val mtsDeviceID = mtsServicePrefs.mtsDeviceID

                // Events that arrive with no device ID, or while MTS is not running, are only
                // logged and dropped.
                if (Utils.isEmpty(mtsDeviceID) || Utils.isMTSRunning(applicationContext).not()) {
                    Tracer.debug(TAG, "onStartCommand MTS Not started | Running")
                } else {
                    // MTS.publishEvent sends a NewEvent: its data travels as the payload's meta.
                    val newEvent = intent.getSerializableExtra("request") as NewEvent
                    // The event is stamped with the current wall-clock time in milliseconds and
                    // with the distance stored in the prefs.
                    val event = Event(newEvent.name, DistanceUpdatePayload(System.currentTimeMillis(), mtsServicePrefs.distance, newEvent.data))
                    val trace = EventTrace(applicationContext, event)
                    trace.push(applicationContext)
                }
            }


            else -> {

            }
        }
        // A null track ID is looked up as an empty string. START_STICKY is returned right after
        // stopSelf, so nothing below runs for this command.
        if (Utils.isMTSRunning(applicationContext).not() && TraceQueue.isEmpty(
                MTSServicePrefs.getInstance(applicationContext).mtsTrackId ?: ""
            )
        ) {
            Tracer.debug(TAG, "Stopping MTS Service")
            stopSelf()
            return START_STICKY
        }

        // Reached only while the service stays up. The generator follows the running state, and
        // the queue processor below runs only while the queue for the track ID still holds traces.
        if (Utils.isMTSRunning(applicationContext)) {
            traceGenerator.start()
        } else {
            traceGenerator.stop()
        }

        if (TraceQueue.isEmpty(MTSServicePrefs.getInstance(applicationContext).mtsTrackId ?: "")
                .not()
        ) {
            traceQueueProcessor.start()
        } else {
            traceQueueProcessor.stop()
        }
        return START_STICKY
    }

    /**
     * Builds the ongoing service notification and calls startForeground with notification ID 3 on
     * every path. API 26 and above need a notification channel, so one is created first, while
     * older versions use NotificationCompat without a channel.
     */
    private fun makeForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(
                "com.delhivery.mts", "MTS Background Service", importance
            )
            // A null sound keeps the channel's notifications silent, matching setSilent on the
            // older path.
            channel.setSound(null, null)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            val builder = Notification.Builder(
                applicationContext, "com.delhivery.mts"
            ).setOngoing(true).setContentTitle("MTS").setContentText("Location Service")
                .setSmallIcon(R.mipmap.ic_geofence_notification)
                .setCategory(Notification.CATEGORY_SERVICE).setPriority(Notification.PRIORITY_HIGH)

            val notification: Notification = builder.build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (API 31) and above
                startForeground(
                    3, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(3, notification)
            }
        } else {
            val builder = NotificationCompat.Builder(applicationContext).setContentTitle("MTS")
                .setContentText("Location Service").setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSilent(true).setSmallIcon(R.mipmap.ic_geofence_notification)

            val notification: Notification = builder.build()

            startForeground(3, notification)
        }
    }

    /**
     * Both helpers are stopped and the notification is removed before super.onDestroy runs the
     * platform teardown.
     */
    override fun onDestroy() {
        Tracer.debug(TAG, " onDestroy  ")
        traceGenerator.stop()
        traceQueueProcessor.stop()
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * The alarm intent carries no request_type, so when it fires, onStartCommand takes the else
     * branch and does only the foreground and running-state checks.
     */
    private fun scheduleAlarmForService() {
        Tracer.debug(TAG, " scheduleAlarmForService  ")
        val alarmIntent = Intent(
            applicationContext, MTSService::class.java
        )
        val pendingIntent = PendingIntent.getService(
            applicationContext, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager =
            getSystemService(Context.ALARM_SERVICE) as AlarmManager //It provides access to the system alarm services.

        // Cancelling with a PendingIntent equal to the one set below clears any earlier alarm, so
        // scheduling again replaces it instead of adding another. The same config.alarmTime then
        // serves as both the first trigger time and the repeat interval.
        alarmManager.cancel(pendingIntent)
        val config: ConfigData = mtsServicePrefs.config
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            config.alarmTime,
            config.alarmTime,
            pendingIntent
        ) //Set repetitive alarms (non-exact).
    }

}
