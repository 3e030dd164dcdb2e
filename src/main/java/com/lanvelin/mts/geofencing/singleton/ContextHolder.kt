/*
 * Process-wide holder for a React Native application context, null until assigned.
 */
package com.lanvelin.mts.geofencing.singleton

import com.facebook.react.bridge.ReactApplicationContext

object ContextHolder {
    var reactContext: ReactApplicationContext? = null
}
