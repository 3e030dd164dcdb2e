/*
 * Exposes a static initializer hook whose body performs no work when called.
 */
package com.seltaria.driver;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
