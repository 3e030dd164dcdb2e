/*
 * Reports whether a service class is running by matching its class name against the services
 * ActivityManager lists as running.
 */
package com.lanvelin.mts.geofencing.utils

import android.app.ActivityManager
import android.content.Context

object ServiceUtils {
    fun isServiceRunning(mContext: Context, serviceClass: Class<*>): Boolean {
        val manager =
            mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE requests the whole list, so no running entry is cut off before the match.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
