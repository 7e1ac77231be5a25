package com.miretra.mea2;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.miretra.mea.adtran.R;
import com.miretra.util.network.ParseUtils;
import com.parse.Parse;

import java.util.Locale;

/**
 * Application subclass that initializes Parse once per process, before any activity runs.
 */
public class MyEventAppsApplication extends Application
{		
	// Log tag for this class
    public static final String TAG = MyEventAppsApplication.class.getCanonicalName();
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// If Parse has been configured, take action to initialize it
        String appId = this.getString(R.string.parse_app_id);
        String clientKey = this.getString(R.string.parse_client_key);
        // Parse is initialized only when both string resources are present and non-empty;
        // otherwise it is left uninitialized.
        if (appId != null && !appId.isEmpty() && clientKey != null && !clientKey.isEmpty())
        {
            // Initialize Parse
            Log.d(TAG, "Initializing parse for app ID: " + appId);
            Parse.initialize(this, appId, clientKey);
            
            // Immediately after initializing Parse, use the application's current language as a channel
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            Locale locale = conf.locale;
            // This uses the system locale's language at startup; AppState.applyPreferredLanguage
            // later moves the channel to the preferred language if it differs.
            ParseUtils.setParseLanguageChannel(getApplicationContext(), locale.getLanguage());
        }
    }
}
