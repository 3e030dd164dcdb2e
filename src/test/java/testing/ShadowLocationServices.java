package testing;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services are absent here: this hands the code the host's side of the fused location client,
 * which keeps the callback it is given so that the test can deliver fixes to it.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
  public static volatile LocationCallback callback;

  @Implementation
  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[] {FusedLocationProviderClient.class},
        (proxy, method, args) -> {
          if (method.getName().equals("requestLocationUpdates")) {
            for (Object arg : args) {
              if (arg instanceof LocationCallback) callback = (LocationCallback) arg;
            }
          } else if (method.getName().equals("removeLocationUpdates")) {
            callback = null;
          }
          return Tasks.forResult(null);
        });
  }
}
