package com.seltaria.driver

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * JavaScript reaches this module under the name InAppUpdateModule to start the in-app update check.
 */
class InAppUpdateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "InAppUpdateModule"
    }

    /**
     * The check observes LiveData, so it runs on MainActivity's UI thread.
     */
    @ReactMethod
    fun checkForInAppUpdates() {
        val activity = currentActivity as? MainActivity ?: return
        activity.runOnUiThread { activity.checkForInAppUpdates() }
    }
}
