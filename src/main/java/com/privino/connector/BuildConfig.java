package com.privino.connector;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.privino.meconnector";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MobilEdit";
  public static final int VERSION_CODE = 20202;
  public static final String VERSION_NAME = "1.1.41-20202";
}
