package net.midanex.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("WeakerAccess")
public final class BuildConfig {
  public static final String APPLICATION_ID = "net.midanex.sdk";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 1080000;

  public static final String VERSION_NAME = "1.8.0";

  public static final boolean DEBUG = false;

  public static final String BUILD_DATE = "2017-08-28 12:23:44 UTC";

  public static final String GIT_SHA = "1bbccf6";

  public static final int VERSION_MUCL = 1044;

  public static final int VERSION_MAJOR = 1;

  public static final int VERSION_MINOR = 8;

  public static final int VERSION_PATCH = 0;

  public static final int VERSION_BUILD = 0;

  public static final boolean VERSION_SNAPSHOT = false;
}
