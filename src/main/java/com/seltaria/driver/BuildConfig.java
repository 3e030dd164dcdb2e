package com.seltaria.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "releaseLocal";

  public static final String APPLICATION_ID = "com.seltaria.driver";

  public static final int VERSION_CODE = 154;

  public static final String VERSION_NAME = "1.2.6";

  public static final boolean REACT_NATIVE_UNSTABLE_USE_RUNTIME_SCHEDULER_ALWAYS = true;

  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;

  public static final boolean IS_HERMES_ENABLED = true;
}
