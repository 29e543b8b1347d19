package com.evnomex.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evnomex.client.tv.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10004;
  public static final String VERSION_NAME = "0.2.0-BETA.1";
  public static final String MKV_EXTRACTOR_OVERRIDE = "auto";
  public static final String EVNOMEX_CHANNEL = "public-beta";
}
