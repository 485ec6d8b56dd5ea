package com.app.translation.offline_lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.app.translation.offline_lib";
  public static final String BUILD_TYPE = "release";
}
