package net.evrabex.Edge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.evrabex.edge.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo_arm";
  public static final int VERSION_CODE = 1400000001;
  public static final String VERSION_NAME = "2.2.0";
  public static final int TARGET_PUBLISHER_ZPLAY = 1;
  public static final int TARGET_PUBLISHER_EVRABEX = 0;
  public static final int TARGET_PUBLISHER = TARGET_PUBLISHER_EVRABEX;
  public static final int TARGET_VENDOR_ZPLAY = 2;
  public static final int TARGET_VENDOR_AMAZON = 1;
  public static final int TARGET_VENDOR_GOOGLE = 0;
  public static final int TARGET_VENDOR = TARGET_VENDOR_GOOGLE;
}
