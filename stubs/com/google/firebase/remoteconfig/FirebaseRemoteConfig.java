// Stand-in for Firebase Remote Config (the real client always calls Google's servers, which
// nothing here may reach). Only the members MainActivity calls: the defaults come from the XML
// resource given to setDefaultsAsync, and fetchAndActivate has no server, so its Task fails.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
  private static FirebaseRemoteConfig instance;

  private final Map<String, String> defaults = new HashMap<>();
  private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig();
    }
    return instance;
  }

  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    this.settings = settings;
    return Tasks.forResult(null);
  }

  /** Reads a defaultsMap of entry/key/value elements, as Firebase's defaults XML holds them. */
  public Task<Void> setDefaultsAsync(int resourceId) {
    try (XmlResourceParser parser = applicationContext().getResources().getXml(resourceId)) {
      String tag = null;
      String key = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          tag = parser.getName();
        } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
          key = parser.getText().trim();
        } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
          defaults.put(key, parser.getText().trim());
        } else if (event == XmlPullParser.END_TAG) {
          tag = null;
        }
      }
      return Tasks.forResult(null);
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  public Task<Boolean> fetchAndActivate() {
    return Tasks.forException(
        new IllegalStateException("No Remote Config server is reachable (stand-in)"));
  }

  public boolean getBoolean(String key) {
    return "true".equalsIgnoreCase(defaults.get(key));
  }

  /** The real client takes its context from FirebaseApp; the stand-in asks the running app. */
  private static Context applicationContext() throws ReflectiveOperationException {
    return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
  }
}
