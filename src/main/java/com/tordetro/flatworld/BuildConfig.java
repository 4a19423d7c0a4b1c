package com.tordetro.flatworld;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tordetro.flatworld";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.1";
  public static final int VERSION_CODE = 4;
}
