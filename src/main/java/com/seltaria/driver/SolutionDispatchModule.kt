/*
 * Exposes native phone, map, browser and toast helpers to JavaScript as the module
 * SolutionDispatchUtils. Methods that take a Promise report back by resolving or rejecting it.
 * launchMap, redirectToPlayStoreForChrome and showToast return nothing to JavaScript and report
 * failures only through logs or toasts. callPhone also stores the React context in a companion
 * field shared by all instances, which stays null until the first call.
 */
package com.seltaria.driver

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.seltaria.driver.utils.Utils
import com.lanvelin.mts.utils.Tracer

class SolutionDispatchModule(private val reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext){
    override fun getName(): String {
        return "SolutionDispatchUtils"
    }

    @ReactMethod
    fun callPhone(phone: String, objRef: String, promise: Promise) {
        // The context is stored before the activity check, so it is published even when the call
        // is rejected.
        sReactContext = reactContext
        if (currentActivity == null) {
            promise.reject("Current Activity not found", Exception("No Activity found"))
        } else {
            try {
                // Any exception thrown while placing the call is logged through Tracer under this
                // class's TAG and handed to JavaScript as the rejection.
                Utils.callPhone(phone, currentActivity!!, objRef)
                promise.resolve(true)
            } catch (e: Exception) {
                Tracer.debug(TAG, "callPhone " + e.message);
                promise.reject(e)
            }
        }
    }

    @ReactMethod
    fun launchMap(geoLat: String, geoLong: String) {
        // Coordinates are joined as text without checking; for geoLat "28.6" and geoLong "77.2"
        // the URI is geo:0,0?q=28.6,77.2, a map query for that point.
        val geoUri: String = "geo:0,0?q=" + geoLat + "," + geoLong

        Log.d("launchMap", "launchMap: ")

        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
        // Pinning the package makes resolveActivity return null when Google Maps is absent, so no
        // other map app is offered; with no current activity nothing starts either.
        mapIntent.setPackage("com.google.android.apps.maps")

        if (mapIntent.resolveActivity(reactApplicationContext.packageManager) != null) {
            currentActivity?.startActivity(mapIntent)
        } else {
            Log.e("launchMap", "launchMap: No supported app for navigation")
        }
    }

    @ReactMethod
    fun isChromeBrowserInstalled(promise: Promise) {
        if (reactApplicationContext != null) {
            val packageManager: PackageManager = reactApplicationContext.packageManager
            try {
                // getPackageInfo throws NameNotFoundException when Chrome is not installed, and
                // that becomes a false result rather than a rejection.
                packageManager.getPackageInfo("com.android.chrome", 0)
                promise.resolve(true)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun redirectToPlayStoreForChrome() {
        if (reactApplicationContext != null) {
            val uri = Uri.parse("market://details?id=com.android.chrome")
            val webUri = Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")
            // The market URI opens the Play Store app; if nothing handles it, the https page is
            // tried, and a toast appears only when both fail. FLAG_ACTIVITY_NEW_TASK is needed
            // because the activity starts from the application context, not from an Activity.
            var intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactApplicationContext.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent = Intent(Intent.ACTION_VIEW, webUri)
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    reactApplicationContext.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(
                        reactApplicationContext,
                        "Unable to open Play Store or web browser.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }


    @ReactMethod
    fun setChromeDefault(promise: Promise) {
        if (reactApplicationContext != null && reactApplicationContext.currentActivity != null) {
            // Resolving a plain https link shows which package handles web links now:
            // com.android.chrome resolves true, any other package name or a null result shows its
            // own toast, opens settings and resolves false.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val resolveInfo =
                intent.resolveActivity(reactContext.currentActivity!!.packageManager)
            Log.d("defaultBrowser===>>>", "" + resolveInfo)
            val currentDefaultBrowser: String? = resolveInfo?.packageName
            // The promise resolves true only when Chrome is the handler. Otherwise it resolves false
            // and the user is sent to default-app settings.
            if (currentDefaultBrowser != null && currentDefaultBrowser != "com.android.chrome") {
                Toast.makeText(
                    reactContext,
                    "Please set Chrome as the default browser.",
                    Toast.LENGTH_LONG
                ).show()
                openDefaultAppsSettings()
                promise.resolve(false)
            } else if (currentDefaultBrowser == "com.android.chrome") {
                promise.resolve(true)
            } else {
                Toast.makeText(
                    reactContext,
                    "No default browser set. Please choose Chrome.",
                    Toast.LENGTH_LONG
                ).show()
                openDefaultAppsSettings()
                promise.resolve(false)
            }
        } else {
            promise.reject("Current Activity not found", Exception("No Activity found"))
        }
    }

    private fun openDefaultAppsSettings() {
        if (reactApplicationContext != null) {
            try {
                // If the device has no screen for managing default apps, ActivityNotFoundException
                // is caught and a toast is shown instead; setChromeDefault still resolves false in
                // either case.
                val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactApplicationContext.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    reactApplicationContext,
                    "Unable to open Default Apps settings.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    @ReactMethod
    fun showToast(message: String?) {
        if (reactApplicationContext != null) {
            // The application context lets the toast appear without a current activity, and every
            // message uses LENGTH_LONG.
            Toast.makeText(reactApplicationContext, message, Toast.LENGTH_LONG).show()
        }
    }

    companion object{
        var sReactContext: ReactApplicationContext? = null
        /**
         * Tag for the Tracer message written when callPhone fails.
         */
        private const val TAG = "DispatchSolSolutionDispatchModule"
    }
}
