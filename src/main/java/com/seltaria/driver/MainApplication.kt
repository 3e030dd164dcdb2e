/*
 * Starts the React Native app. The application owns one ReactNativeHost, which lists the native
 * packages, names index as the JS entry module, and sets developer support, the new architecture
 * and Hermes from build flags. onCreate initialises SoLoader, loads the new-architecture entry
 * point when that flag is on, and then sets up Flipper with the host's instance manager.
 */
package com.seltaria.driver

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.jalbetor.sync.SyncPackage
import com.lanvelin.PlatformCoreosMtsSdkPackage
import org.devio.rn.splashscreen.SplashScreenReactPackage

class MainApplication : Application(), ReactApplication {

  private val mReactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // Only the packages listed here have their native modules reachable from JavaScript.
        // Dropping one hides all of its modules.
        override fun getPackages(): List<ReactPackage> =
            listOf(
                MainReactPackage(),
                SplashScreenReactPackage(),
                SolutionDispatchPackage(),
                PlatformCoreosMtsSdkPackage(),
                SyncPackage()
            )

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
      }

  override fun getReactNativeHost(): ReactNativeHost = mReactNativeHost

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be initialised before the entry point or any React code loads native
    // libraries.
    SoLoader.init(this, /* native exopackage */ false)
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      // If you opted-in for the New Architecture, we load the native entry point for this app.
      DefaultNewArchitectureEntryPoint.load()
    }
    ReactNativeFlipper.initializeFlipper(this, reactNativeHost.reactInstanceManager)
  }
}
