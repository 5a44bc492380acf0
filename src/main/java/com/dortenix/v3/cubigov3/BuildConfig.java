package com.dortenix.v3.cubigov3;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dortenix.v3.cubigov3.compassess";
  public static final String BUILD_TYPE = "compassrelease";
  public static final int VERSION_CODE = 1280;
  public static final String VERSION_NAME = "1.49.1";
  public static final String BASE_URL = "https://portal.example/";
  public static final String API_URL = System.getProperty("API_URL", "https://backend.example/api/v1/");
  public static final String API_URL_EU = System.getProperty("API_URL_EU", "https://backend-west.example/api/v1/");
  public static final String SUBSCRIBE_KEY = "YOUR_SUBSCRIBE_KEY";
}
