package com.ixvaza.firehousescheduler;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.DalvoNo.MelriNix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 452;
  public static final String VERSION_NAME = "4.2.8";
  public static final int DATABASE_VERSION = Integer.parseInt("8");
  public static final String DATABASE_NAME = "firehouse_scheduler.db";
  public static final String VERSION = "4.2.8";
}
