package com.garnovio.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garnovio.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.0.1";
  public static final boolean DEV = false;
  public static final boolean EXPERIMENTAL = true;
  public static final boolean LAB = false;
  public static final boolean PREVIEW = true;
  public static final String EDITION = "stable";
  public static final String BUILD_ID = "20261109T124543Z";
  public static final long BUILD_TIME = 1794228343605L;
  public static final String UPDATE_CHANNEL = "stable";
}
