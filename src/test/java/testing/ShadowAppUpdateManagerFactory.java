package testing;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Play Store is absent here: the factory hands out Play Core's own FakeAppUpdateManager, which
 * the test drives as the store would.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
  public static FakeAppUpdateManager fake;

  @Implementation
  public static AppUpdateManager create(Context context) {
    return fake;
  }
}
