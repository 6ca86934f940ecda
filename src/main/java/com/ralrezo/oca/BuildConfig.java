package com.ralrezo.oca;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrezo.oca";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "10.3.26";
  public static final int VERSION_CODE = 1430706952;
}
