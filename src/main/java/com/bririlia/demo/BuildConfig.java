package com.bririlia.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bririlia.demo.separate";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.3.5";
  public static final String API_BASE_URL = "https://backend.example/";
  public static final boolean ALLOW_API_OVERRIDE = false;
}
