package com.brarerex.companion;

/**
 * Automatic BuildConfig.java file. Contains the BuildConfig.DEBUG
 * constant and the build's application id, type and version.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.brarerex.companion";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.3.0-pilot";
}
