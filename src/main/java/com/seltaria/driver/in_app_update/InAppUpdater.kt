/*
 * Wraps the Play Core in-app update flow and prepares a notification channel and a notification
 * builder for a downloaded update. createNewUpdateRequest creates a new AppUpdateManager and info
 * task, builds an install-state listener, and queues a success handler that reports results
 * through the callback from setCallback. The listener forwards install status only after
 * registerListener is called. That call must come after createNewUpdateRequest, because the
 * manager and the listener are both null before it. The constructor casts its context to Activity,
 * so the updater has to be created with an Activity.
 */
package com.seltaria.driver.in_app_update

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.seltaria.driver.MainActivity
import com.seltaria.driver.R
import com.seltaria.driver.utils.SingletonHolderWithContext
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

open class InAppUpdater(val context: Context) {
    companion object : SingletonHolderWithContext<InAppUpdater, Context>(::InAppUpdater)

    /**
     * This is null until createNewUpdateRequest runs. Each request replaces both the manager and
     * the listener, so unregisterListener only acts on the latest pair.
     */
    var appUpdateManager: AppUpdateManager? = null
    private var appUpdateInfoTask: Task<AppUpdateInfo>? = null
    private var appUpdatedListener: InstallStateUpdatedListener? = null

    private var callback: InAppUpdateCallback? = null
    private val TAG = "InAppUpdater"
    private val APP_UPDATE_REQUEST_CODE = 2108

    /**
     * The current millisecond time is truncated to an Int and used as the PendingIntent request
     * code. It is fixed for each instance, so repeated builders reuse and update the same
     * PendingIntent.
     */
    var requestID = System.currentTimeMillis().toInt();
    val NOTIFICATION_ID = 369
    private val NOTIFICATION_CHANNEL_ID =
        "logistax_inapp_updater"
    var notificationManager: NotificationManager? = null

    /**
     * Runs on construction, so the channel exists before any builder refers to its id.
     */
    init {
        createNotificationChannel()
    }

    fun setCallback(callback: InAppUpdateCallback) {
        this.callback = callback
    }

    /**
     * isMandatoryUpdate selects IMMEDIATE, otherwise FLEXIBLE; that type is checked against what
     * the update allows.
     */
    fun createNewUpdateRequest(isMandatoryUpdate: Boolean) {
        Log.d(TAG, "createNewUpdateRequest::called")

        initUpdateManagerAndInfoTask()
        initUpdateStatusListener()
        triggerInAppUpdateRequest(isMandatoryUpdate)
    }

    private fun initUpdateManagerAndInfoTask() {
        appUpdateManager = AppUpdateManagerFactory.create(context)
        appUpdateInfoTask = appUpdateManager?.appUpdateInfo
    }

    /**
     * This only creates the listener. It receives nothing until registerListener attaches it to
     * the manager.
     */
    private fun initUpdateStatusListener() {
        appUpdatedListener = InstallStateUpdatedListener { state ->
            callback?.updateState(state.installStatus())
        }

    }

    /**
     * Does nothing if createNewUpdateRequest has not run, because the listener or the manager is
     * still null.
     */
    fun unregisterListener() {
        appUpdatedListener?.let { appUpdateManager?.unregisterListener(it) }
    }

    fun registerListener() {
        appUpdatedListener?.let { appUpdateManager?.registerListener(it) }
    }

    private fun triggerInAppUpdateRequest(isMandatoryUpdate: Boolean) {
        Log.d(TAG, "triggerInAppUpdateRequest::called")
        val updateType =
            if (isMandatoryUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
        Log.d(TAG, "triggerInAppUpdateRequest::updateType:" + updateType)
        // Only a success handler is attached, so if the info task fails, no callback fires.
        appUpdateInfoTask?.addOnSuccessListener { response ->
            Log.d(TAG, "appUpdateInfoTask?.addOnSuccessListener response $response")
            // An update that is already downloaded is reported as the DOWNLOADED state and returns
            // early, so updateAvailability is not called in that case.
            if (response.installStatus() == InstallStatus.DOWNLOADED) {
                Log.d(
                    TAG,
                    "appUpdateInfoTask?.addOnSuccessListener response: UPDATE_ALREADY_DOWNLOADED"
                )
                callback?.updateState(InstallStatus.DOWNLOADED)
                return@addOnSuccessListener
            }

            // Both conditions must hold. For example, a mandatory request when only FLEXIBLE is
            // allowed goes to the else branch and reports null info with false.
            if (response.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && response.isUpdateTypeAllowed(
                    updateType
                )
            ) {
                Log.d(
                    TAG,
                    "appUpdateInfoTask?.addOnSuccessListener response: UPDATE_AVAILABLE"
                )
                callback?.updateAvailability(response, true)

            } else {
                Log.d(
                    TAG,
                    "appUpdateInfoTask?.addOnSuccessListener response: UPDATE_UNAVAILABLE"
                )
                callback?.updateAvailability(null, false)

            }
        }
    }

    private fun createNotificationChannel() {
        Log.d(TAG, "createNotificationChannel")
        // The cast throws ClassCastException if the instance was built with a context that is not
        // an Activity.
        notificationManager =
            (context as Activity).getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Create a notification channel (for Android v8 / O and above)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "In app Update", importance)
            // Configure Notification Channel
            notificationChannel.enableVibration(true)
            notificationChannel.description = "Update has been downloaded"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor =
                ContextCompat.getColor(this.context, R.color.white)
            Log.d(TAG, "createNotificationChannel android.os.Build.VERSION_CODES.O")
            // Creating the channel again with the same id on a later construction does not make a
            // duplicate channel.
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Returns a builder instead of posting the notification, so callers decide when to notify and
     * with which id. The Install action opens MainActivity with the inAppUpdate extra set to true.
     */
    fun getUpdateNotificationBuilder(): NotificationCompat.Builder {
        val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        val notifyIntent = Intent(context.applicationContext, MainActivity::class.java)
        notifyIntent.putExtra("inAppUpdate", true)
        // FLAG_UPDATE_CURRENT puts this intent's extras on any existing PendingIntent that has the
        // same request code, and FLAG_IMMUTABLE stops other apps from changing it.
        val notifyPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                context,
                requestID,
                notifyIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        val action: NotificationCompat.Action =
            NotificationCompat.Action.Builder(
                R.drawable.os1_logo_blue_green,
                "Install",
                notifyPendingIntent
            ).build()

        // setAutoCancel removes the notification when the user taps it.
        notificationBuilder.setContentTitle("An app update has been downloaded")
            .setContentText("Congrats! Your app update is now ready to install.\nPress Install to continue.")
            .setSmallIcon(R.drawable.os1_logo_blue_green)
            .addAction(action)
            .setAutoCancel(true)

        return notificationBuilder

    }


}
