/*
 * Supplies two native modules, PlatformCoreosMtsSdkModule and MTSSdkModule, to the React Native
 * bridge and contributes no view managers.
 */
package com.lanvelin

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the MTS SDK's modules with the React Native bridge.
 */
class PlatformCoreosMtsSdkPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        // The bridge calls this for each React context. Every call builds new instances of both
        // modules on that same context, so neither module keeps state from an earlier context.
        return mutableListOf(PlatformCoreosMtsSdkModule(reactContext), MTSSdkModule(reactContext))
    }
}
