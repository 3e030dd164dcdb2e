/*
 * Exposes a React Native module named MTSSdkModule; constructing it stores its application context
 * in a companion field shared by every instance.
 */
package com.lanvelin

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class MTSSdkModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(
    context
) {

    companion object{
        var reactContext:ReactApplicationContext?=null
    }
    init {
        reactContext=reactApplicationContext
    }

    override fun getName(): String {
        return "MTSSdkModule"
    }

}
