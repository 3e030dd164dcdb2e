/*
 * Sets up a silent notification channel and builds an ongoing, silent, service-category
 * notification with the geofence title and icon. On API 26 and above, createNotificationChannel
 * must run before a notification from buildNotification is posted, because that notification
 * refers to its channel by NOTIFICATION_CHANNEL_ID. buildNotificationForBelowAPI26 names no
 * channel. getNotificationId returns one fixed id, so each post or update that uses it replaces
 * the same notification.
 */
package com.lanvelin.mts.notifiaction

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.lanvelin.R

object NotificationsHelper {
    /**
     * The channel id is also the key that buildNotification passes to the builder. Changing it
     * creates a new channel on the device rather than renaming the existing one.
     */
    private const val NOTIFICATION_CHANNEL_ID = "Geofencing Service Channel"
    private const val NOTIFICATION_ID = 101

    private var notification: Notification? = null
  
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.geofence_service_name), NotificationManager.IMPORTANCE_DEFAULT)
        // Clearing the sound keeps the channel quiet, even though IMPORTANCE_DEFAULT would
        // otherwise play the default notification sound.
        notificationChannel.setSound(null,null)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * JvmStatic lets Java callers call NotificationsHelper.getNotificationId() directly, without
     * going through INSTANCE.
     */
    @JvmStatic
    fun getNotificationId():Int{
        return NOTIFICATION_ID
    }

    fun buildNotification(context: Context): Notification {
      val notification =  if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.geofence_service_title))
                .setSmallIcon(R.mipmap.ic_geofence_notification)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setSilent(true)
                .build()
        }
        else {
            NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.geofence_service_title))
                .setSmallIcon(R.mipmap.ic_geofence_notification)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setSilent(true)
                .build()
        }
        return notification
    }

    fun buildNotificationForBelowAPI26(context: Context): Notification {
        return  NotificationCompat.Builder(context)
            .setContentTitle(context.getString(R.string.geofence_service_title))
            .setSmallIcon(R.mipmap.ic_geofence_notification)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
                .build()
            }
}
