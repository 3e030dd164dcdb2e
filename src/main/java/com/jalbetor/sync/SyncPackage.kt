/*
 * Exposes one native module, SyncModule, to React Native. The bridge calls createNativeModules
 * with the app's context and gets a new instance each time. No native views are contributed, so
 * the view-manager list is empty.
 */
package com.jalbetor.sync

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registers NativeSyncManager with the React Native bridge.
 */
class SyncPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(SyncModule(reactContext))
    }
}
