// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper: Expo ships it only inside source
// that needs expo-modules-core's native build. No Expo modules are present, so the wrapper only
// runs the wrapped delegate's component as a plain React Native delegate.
package expo.modules;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
  }

  public ReactActivityDelegateWrapper(ReactActivity activity, ReactActivityDelegate delegate) {
    this(activity, false, delegate);
  }
}
