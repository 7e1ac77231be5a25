package com.miretra.mea2;

/**
 * Build-time constants shared by AppState and the data models; the app id here is the fallback
 * whenever no "appId" preference has been stored.
 */
public class AppConfig
{
    /** The identifier of the fetsival app for the MyEventApps Server. */
    public static final long APP_ID = 595;
    
    /** If set to true, this app uses the sliding menu to switch between views. */
    public static final boolean USE_SLIDING_MENU = false;
    
    /** The language code for the default language, if it is different from English. */
    public static final String DEFAULT_LANGUAGE_CODE = "en";
    
    /**
     * Splash screen delay in milliseconds, so 3000 is three seconds.
     */
    public static final long SPLASH_DELAY = 3000;
    
    /**
     * Server URL pieces; the prefix ends with a slash and each suffix starts with one, so they
     * join without doubled separators.
     */
    public static final String API_PREFIX = System.getProperty("mea.apiPrefix", "https://events.example/festival/");
    public static final String API_SUFFIX = "/api/v31";
    
    /** Increment this when you change anything that causes app data to be incompatible between versions */
    public static final int API_VERSION = 31;
    public static final String API_ANDROID_SUFFIX = "/client/android";
    
    /** The time between checks for app version updates.  If set to zero, will always check for update. */
    public static final int VERSION_UPDATE_CHECK_INTERVAL = -24;        // In hours, as a negative offset from now: "-24" means at least one day between update checks.
}
