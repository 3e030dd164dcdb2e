/*
 * Stores the phone number and objective reference in AppPref, then places a direct call; also
 * shows long toasts.
 */
package com.seltaria.driver.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.seltaria.driver.cache.AppPref

object Utils {
    /**
     * Remembers the number and the objective it belongs to, then starts the call.
     */
    fun callPhone(phone: String, activity: Activity, objRef: String) {
        AppPref.setValueInPrefs(activity, AppPref.CURRENT_PHONE_NUMBER, phone)
        AppPref.setValueInPrefs(activity, AppPref.CURRENT_OBJECTIVE_REF, objRef)
        // ACTION_CALL dials at once, without the dialer screen, and needs the CALL_PHONE
        // permission; both prefs are written before the call starts.
        activity.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
