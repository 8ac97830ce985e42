package in.ixrevia.tradezest;

/** Build settings; the backend address and key can be overridden by system properties of the same name (tradezest.API_BASE_URL ...). */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.ixrevia.tradezest";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.5.8";
  public static final String API_BASE_URL = System.getProperty("tradezest.API_BASE_URL", "https://mobile-host.example/api/mobile/v1/");
  public static final String APP_USER_AGENT = "TradeZestApp/2.5.8";
  public static final String REVERB_APP_KEY = System.getProperty("tradezest.REVERB_APP_KEY", "REVERB_APP_KEY_PLACEHOLDER");
  public static final String WS_HOST = System.getProperty("tradezest.WS_HOST", "mobile-host.example");
}
