package com.quanetix.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanetix.android.ubub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ucentral";
  public static final int VERSION_CODE = 2758;
  public static final String VERSION_NAME = "2.7.58";
}
