package com.seltaria.driver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

import expo.modules.ReactActivityDelegateWrapper;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivityJava extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null rather than savedInstanceState means no saved view or fragment state is
    // restored when the activity is recreated.
    super.onCreate(null);
    // Forces the light theme for the whole app before the splash screen is shown.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    SplashScreen.show(this);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "delhivery";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}, wrapped for Expo modules.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegateWrapper(
          this, new ReactActivityDelegate(this, getMainComponentName()));
  }
}
