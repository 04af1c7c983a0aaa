package com.pelnobex.campusm.bigskyu;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pelnobex.campusm.barcelona";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "appstore";
  public static final int VERSION_CODE = 9217282;
  public static final String VERSION_NAME = "9.21.2";
}
