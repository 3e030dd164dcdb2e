/*
 * Registers the app's native modules with React Native: it exposes no view managers, and each call
 * to createNativeModules builds a new SolutionDispatchModule and a new InAppUpdateModule bound to
 * the given context.
 */
package com.seltaria.driver

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class SolutionDispatchPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {

        // The list is typed as ReactContextBaseJavaModule and then copied to a mutable list so
        // that it fits the MutableList<NativeModule> return type.
        return listOf<ReactContextBaseJavaModule>(
            SolutionDispatchModule(reactContext),
            InAppUpdateModule(reactContext)
        ).toMutableList()
    }

}
