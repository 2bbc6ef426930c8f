package com.welvetro.access;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.welvetro.access";
  public static final String AUTHORITY = "com.welvetro.access";
  public static final String DEVICE_ID_PREFIX = "YONDOO.";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "yondooAcess";
  public static final int VERSION_CODE = 265;
  public static final String VERSION_NAME = "1.8.92-debug";
  public static final String BASEURL = "https://api.example/";
  public static final boolean ENABLE_PROIDIOM = false;
}
