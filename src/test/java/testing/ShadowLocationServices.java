package testing;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services are absent here: this hands the code the host's side of the fused location client,
 * which keeps the callbacks registered with it so that the test can deliver fixes to them.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
  public static final List<LocationCallback> callbacks = new CopyOnWriteArrayList<>();

  @Implementation
  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[] {FusedLocationProviderClient.class},
        (proxy, method, args) -> {
          for (Object arg : args == null ? new Object[0] : args) {
            if (!(arg instanceof LocationCallback)) continue;
            if (method.getName().equals("requestLocationUpdates")) callbacks.add((LocationCallback) arg);
            if (method.getName().equals("removeLocationUpdates")) callbacks.remove(arg);
          }
          return Tasks.forResult(null);
        });
  }

  /** Play services count as installed and up to date. */
  @Implements(GoogleApiAvailability.class)
  public static class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
      return ConnectionResult.SUCCESS;
    }
  }
}
