/*
 * Stores and reads string values in the private "MainPrefs" SharedPreferences file. The file is
 * opened lazily on the first call, using whichever context that call passes, and that handle and
 * its single editor are reused for every later call.
 */
package com.seltaria.driver.cache

import android.content.Context
import android.content.SharedPreferences

object AppPref {
    private const val TAG = "DispatchSolAppPref"

    private var sharedPref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    const val CURRENT_OBJECTIVE_REF = "current_objective_ref"
    const val CURRENT_PHONE_NUMBER = "current_phone_number"

    private fun initPrefs(context: Context) {
        sharedPref = context.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE)
        editor = sharedPref?.edit()
    }

    fun setValueInPrefs(context: Context, key: String, value: String?) {

        if (sharedPref == null) initPrefs(context)
        // commit writes synchronously before returning, and under SharedPreferences rules a null
        // value removes the key.
        editor?.putString(key, value)?.commit()

    }

    fun getPrefValue(context: Context, key: String): String {

        if (sharedPref == null) initPrefs(context)

        val value = sharedPref?.getString(key, null)
        // A missing key returns an empty string instead of null, so callers cannot tell an absent
        // key from a stored empty value.
        return value ?: ""
    }
}
