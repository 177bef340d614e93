package com.example.riverpilot;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.riverpilot";
  public static final String BUILD_TYPE = "debug";
  public static final String APP_VERSION = "2.0.0";
  public static final String VERSION_NAME = "2.0.0";
  public static final int BUILD_NUMBER = 363;
  public static final int VERSION_CODE = 363;
}
