package com.miretra.mea2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.miretra.mea2.activities.fragments.AppVersionUpdateDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.models.StatsData;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.UserData;
import com.miretra.mea2.models.client.AndroidUpdateInfo;
import com.miretra.util.network.ParseUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Gives access to the shared app, user and stats data and to the app's preferences.
 * <p>
 * The static instances and the static instance lock are shared across all instances of the AppState class.
 */
public class AppState
{
    // Private members
    private static final String TAG = "AppState";
    /**
     * The caller's context is kept as given; the data objects and Parse calls use its application
     * context instead.
     */
    private Context context;
    private SharedPreferences preferences;
    
    // Shared data instances
    private static AppData appData = null;
    /**
     * Created lazily by getUser, and only once the app data has finished loading, so it can stay
     * null until then.
     */
    private static UserData userData = null;
    /**
     * Bound to the app id in force when it was created; setAppId drops it so the next getStats
     * builds one for the new id.
     */
    private static StatsData statsData = null;
    
    // Lock guarding the shared data instances
    private static Object instanceLock = new Object();
    
    /**
     * Stored as a long preference; any id actually in use is expected to differ from -1.
     */
    public static final int APP_ID_NOT_FOUND = -1;
    private AppVersionUpdateCheckTask appVersionUpdateCheckTask;
    
    /**
     * Stored under "checkinSource"; isCheckedIn treats any value other than CHECKIN_OFF as checked
     * in.
     */
    public static final int CHECKIN_OFF = 0;            /** User is not checked in */
    public static final int CHECKIN_ANONYMOUS = 1;      /** User is checked in anonymously */
    public static final int CHECKIN_FACEBOOK = 2;       /** User is checked in with Facebook */


    /**
     * Creates an AppState for the given context and applies the preferred language
     */
    public AppState(Context context)
    {
        // Keep the context
        this.context = context;
        
        // Get the default preferences for Android
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        
        // Set the language
        this.initLanguage();
    }
    
    /**
     * Use this to get AppData for the current AppID
     * @return The AppData instance
     */
    private AppData getData()
    {
        // AppData creation, the API version check and the file wipe all happen under the shared
        // lock, so concurrent callers create at most one instance.
        synchronized (instanceLock)
        {
            // Create a new AppData instance that has been initialized but possibly contains no data
            if (appData == null)
            {
                // Get the app identifier that is stored in preferences
                long appId = this.getAppId();
                // A missing preference falls back to the id built into the app.
                if (appId == APP_ID_NOT_FOUND)
                {
                	appId = AppConfig.APP_ID;
                }
                
                // Create the AppData instance
                appData = new AppData(context.getApplicationContext(), appId, this.getPreferredLanguage());
                // A stored CMS API version of 0 (never saved) or any value other than the current
                // one counts as a mismatch. The version is saved before the wipe, so cached files
                // are removed once per version change rather than on every new instance.
                if (this.getApiVersion() != AppConfig.API_VERSION)
                {
                    this.setApiVersion();
                    appData.wipeFiles();
                }
            }
        }
        
        // Return the AppData instance
        return appData;
    }
    
    /**
     * Gets the current user data for the active festival
     * @return The instance for the current user data
     */
    public UserData getUser()
    {
        // Returns null until the app data has loaded, so callers must handle a null result.
        synchronized (instanceLock)
        {
            // Create a new UserData instance once the app data has finished loading
            if (userData == null && getData().hasFinishedLoading())
            {
                userData = new UserData(context.getApplicationContext(), getData().getFestival());
            }
        }
        
        // Return the UserData instance
        return userData;
    }
    
    /**
     * Gets the client stats synchronizer for the current app.
     * @return The StatsData synchronizer.
     */
    public StatsData getStats()
    {
        // The stats synchronizer is created independently of app data loading and never returns
        // null.
        synchronized (instanceLock)
        {
            // Get the instance of the StatsData synchronizer
            if (statsData == null)
            {
                // Get the app identifier that is stored in preferences
                long appId = this.getAppId();
                if (appId == APP_ID_NOT_FOUND)
                {
                    appId = AppConfig.APP_ID;
                }
                
                // Construct the StatsData synchronizer
                statsData = new StatsData(context.getApplicationContext(), appId);
            }
        }

        // Return the StatsData instance
        return statsData;
    }
    
    /**
     * Loads asynchronously; the listener is notified on the UI thread through onPostExecute.
     */
    private void loadAppData(OnAppDataLoadedListener loadListener)
    {
        // Create the loading task
        AppDataLoadingTask task = new AppDataLoadingTask(loadListener);
        
        // Run it in the background
        task.execute();
    }
    
    /**
     * Return the app id
     * @return The id of the app that is used by this instance
     */
    public long getAppId()
    {
        // Returns APP_ID_NOT_FOUND (-1) when no id has been stored yet.
        return preferences.getLong("appId", APP_ID_NOT_FOUND);
    }
    
    /**
     * Sets the app id, and causes a reload of the app data
     * @param appId The id of the new app
     */
    public void setAppId(long appId)
    {
        // The id is stored before the comparison, so getData below picks up the new id when it
        // rebuilds the instance.
        Editor prefEditor = preferences.edit();
        prefEditor.putLong("appId", appId);
        prefEditor.commit();
        
        // Check if this is a new app
        if (appId != getData().getAppId())
        {
            Log.d(TAG, "Set app ID to " + appId);
            
            // This reads the id from the current instance outside the lock, then replaces appData
            // and statsData together inside it.
            synchronized (instanceLock)
            {
                // Remove the existing app data, and create a new instance
                appData = null;
                userData = null;
                getData();
                
                // Remove the existing StatsData synchronizer and push out any pending synchronizations
                if (statsData != null)
                {
                    // We need to push out the stats data one last time before we use a new app id.
                    SynchronizeStatsTask synchronizeStatsTask = new SynchronizeStatsTask();
                    // The old synchronizer is handed to a background task before the field is
                    // cleared, so its pending stats are still sent under the previous app id.
                    synchronizeStatsTask.execute(statsData);
                    
                    statsData = null;
                }
                
                // Note: The next time the stats data is requested, it is created for the new appId
            }
        }
    }
    
    /**
     * NOTE: You should generally call this ONLY from a background thread
     * Loads the data for the application
     */
    public AppData loadData()
    {
        // Get the data instance
        AppData appData = getData();
        
        // NOTE: You should generally call this ONLY from a background thread
        AppDataLoadingTask task = new AppDataLoadingTask(null);
        // Calling doInBackground directly runs the load on the calling thread and never calls
        // onPostExecute, which is why there is no listener.
        task.doInBackground();
        
        return appData;
    }
    
    /**
     * Loads the initial data for this application
     * If this class contains no data, attempt to load user data and download CMS data.
     */
    public void loadData(OnAppDataLoadedListener loadListener)
    {
        // Frist check if we already HAVE data loaded
        AppData appData = getData();
        // The listener runs on the calling thread when data is already loaded, and later on the UI
        // thread otherwise.
        if (appData.hasFinishedLoading())
        {
            // If the data is already loaded, immediately notify the load listener
            loadListener.onAppDataLoad(appData);
        }
        else
        {
            // If the data is not already loaded, we should load it all in a background task
            loadAppData(loadListener);
        }
    }
    
    /**
     * Sets the initial language for this app in the configuration
     * We base this on the default preference
     */
    public void initLanguage()
    {
        // Get the system default locale, if needed
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        
        // The locale is changed only when it differs. With no stored preference the preferred
        // language is the current locale's language, so nothing changes.
        if ( !locale.getLanguage().equals(getPreferredLanguage()) )
        {
            // Set the locale language
            applyPreferredLanguage(getPreferredLanguage());
        }
    }
    
    /**
     * Returns the stored language code, or the current configuration's language when none has been
     * saved.
     */
    public String getPreferredLanguage()
    {
        // Get the system default locale, if needed
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        
        return preferences.getString("preferredLanguage", locale.getLanguage());
    }
    
    /**
     * Changes the preferred language, including in the app and user data
     * @param language The language code to set
     */
    public void setPreferredLanuage(String language)
    {
        // Change the locale language
        Editor prefEditor = preferences.edit();
        prefEditor.putString("preferredLanguage", language);
        prefEditor.commit();
        
        // Also change it for the app and user data
        getData().setPreferredLanguage(language);
        // getUser returns null before the app data has loaded; the user data is then left as is.
        UserData user = getUser();
        if (user != null)
        {
            user.setPreferredLanguage(language);
        }
        
        // Set it in our configuration
        this.applyPreferredLanguage(language);
    }
    
    /**
     * Sets the preferred language for in our application configuration
     * @param language The language code to set
     */
    private void applyPreferredLanguage(String language)
    {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // This changes the shared Resources configuration in place, which affects every user of
        // these resources in the process.
        conf.locale = new Locale(language);
        res.updateConfiguration(conf, dm);
        
        // If Parse is configured, set the parse channel for the new language
        if (ParseUtils.isParseConfigured(context.getApplicationContext()))
        {
            // Parse is updated only if it has been configured, so no Parse call is made otherwise.
            ParseUtils.setParseLanguageChannel(context.getApplicationContext(), language);
        }
    }
    
    private int getApiVersion()
    {
        // 0 means no version was ever saved, which always differs from the current API version and
        // triggers a wipe on first run.
        return preferences.getInt("cmsApiVersion", 0);
    }
    
    private void setApiVersion()
    {
        Editor editor = preferences.edit();
        editor.putInt("cmsApiVersion", AppConfig.API_VERSION);
        editor.commit();
    }
    
    /**
     * The timestamp of the last time the app checked the Android Market to see if an update was available.
     * Returns 0 if there was no such check recorded.
     */
    private long getLastAppVersionUpdateCheck()
    {
        // 0 is the epoch, which is always before the check threshold, so the first run always
        // checks.
        return preferences.getLong("appVersionUpdateTimestamp", 0L);
    }
    
    /**
     * Sets the current time as the last update check time.
     */
    private void setLastAppVersionUpdateCheck()
    {
        Editor editor = preferences.edit();
        editor.putLong("appVersionUpdateTimestamp", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Determines if the user is checked in
     * @return True if the user is checked in, otherwise false
     */
    public boolean isCheckedIn()
    {
        return getCheckedInSource() != CHECKIN_OFF;
    }

    /**
     * Gets the "Checked In" Facebook user ID
     * @return The Facebook user ID, or null if none is set
     */
    public String getFacebookUserId()
    {
        return preferences.getString("facebookUserId", null);
    }
    
    /**
     * Sets the "Checked In" Facebook user ID
     * @param facebookUserId The Facebook user ID to show as "Checked In"
     */
    public void setFacebookUserId(String facebookUserId)
    {
        Editor editor = preferences.edit();
        editor.putString("facebookUserId", facebookUserId);
        editor.commit();
    }
    
    /**
     * Removes the Facebook user ID, if it has been previously set
     */
    public void removeFacebookUserId()
    {
        Editor editor = preferences.edit();
        editor.remove("facebookUserId");
        editor.commit();
    }

    /**
     * Gets the source of the check-in
     * @return The source of check-in (anonymous, Facebook, etc)
     */
    public int getCheckedInSource()
    {
        return preferences.getInt("checkinSource", CHECKIN_OFF);
    }
    
    /**
     * Sets the source of the current check-in
     * @param source The source of the current check-in
     */
    public void setCheckedInSource(int source)
    {
        Editor editor = preferences.edit();
        editor.putInt("checkinSource", source);
        editor.commit();
    }

    /**
     * Sets a URL that is an image to be used as a splash screen
     * @param url The URL of the splash screen image
     */
    public void setSplashScreenURL(URL url)
    {
    	Editor editor = preferences.edit();
    	editor.putString("splashURL", url.toExternalForm());
    	editor.commit();
    }
    
    /**
     * Gets the URL of an image that can be used as a splash screen
     * If a URL has not yet been saved, returns NULL
     * @return The URL to an image that can be used as a splash screen
     */
    public URL getSplashScreenURL()
    {
    	String urlString = preferences.getString("splashURL", null);
    	if (urlString == null)
    	{
    		return null;
    	}
    	else
    	{
    		return this.parseURL(urlString);
    	}
    }
    
    /**
     * Private method to parse a URL string into a URL, failing silently
     * @param urlString The string to be parsed
     * @return The parse URL, or NULL if there was an error
     */
    private URL parseURL(String urlString)
    {
    	URL url = null;
    	try
    	{
    		url = new URL(urlString);
    	}
    	catch (MalformedURLException urlEx)
    	{
    		url = null;
    	}
    	return url;
    }

    /**
     * Returns the password for access to the app if it is set
     * Returns NULL if the app has no password set
     * @return The stored password, or NULL
     */
    public String getPassword(long appId)
    {
        // Passwords are stored per app, under keys like "password-595".
        return preferences.getString("password-" + appId, null);
    }

    /**
     * Sets the password for access to the specified app
     * @param password The password to store
     */
    public void setPassword(long appId, String password)
    {
        Editor editor = preferences.edit();
        editor.putString("password-" + appId, password);
        editor.commit();
    }
    /**
     * Returns the personal notes for the given event, or an empty string if none.
     * @see AppState#setNotes(String, long, String)
     */
    public String getNotes(String cmsType, long cmsId)
    {
        return preferences.getString(this.getKeyForNotes(cmsType, cmsId), "");
    }
    
    /**
     * Sets personal notes for the given event.
     * @see AppState#getNotes(String, long)
     */
    public void setNotes(String cmsType, long cmsId, String notes)
    {
        Editor editor = preferences.edit();
        editor.putString(this.getKeyForNotes(cmsType, cmsId), notes);
        editor.commit();
    }
    
    /** Returns the SharedPreferences key for personal notes with the given CMS type and identifier. */
    private String getKeyForNotes(String cmsType, long cmsId)
    {
        // Example key: type "event" with id 12 gives "notes-event-12".
        return "notes-" + cmsType + "-" + cmsId;
    }

    /**
     * Gets the favorite calendar.  If there is no favorite calendar, returns -1.
     * @return The favorite calendar ID, or -1
     */
    public long getFavoriteCalendar()
    {
        assert (this.preferences != null);
        return this.preferences.getLong("favoriteCalendarId", -1);
    }
    
    /**
     * Sets the favorite calendar.  To remove a favorite calendar, provide -1.
     * @param calendarId The favorite calendar ID
     */
    public void setFavoriteCalendar(long calendarId)
    {
        assert (this.preferences != null);
        Editor editor = preferences.edit();
        editor.putLong("favoriteCalendarId", calendarId);
        editor.commit();
    }
    
    
    public void addListener(AppDataListener listener)
    {
        getData().addListener(listener);
    }
    
    public void removeListener(AppDataListener listener)
    {
        getData().removeListener(listener);
    }
    
    /**
     * Task that synchronizes one or more StatsData instances in a background thread.
     */
    private static class SynchronizeStatsTask extends AsyncTask<StatsData, Void, Void>
    {
        @Override
        protected Void doInBackground(StatsData... statsList)
        {
            // Each instance is synchronized on its own, so a failure on one is logged and the rest
            // still run.
            for (StatsData eachStats : statsList)
            {
                try
                {
                    eachStats.synchronize();
                }
                catch (SynchronizeException exception)
                {
                    Log.e(TAG, "Error while synchronizing stats", exception);
                }
            }
            
            return null;
        }
    }
    
    /**
     * A new task replaces the stored reference each time, so cancelAppVersionUpdate only reaches
     * the most recent task.
     */
    public void checkAppVersionUpdate(FragmentActivity appVersionUpdateListener)
    {
        this.appVersionUpdateCheckTask = new AppVersionUpdateCheckTask(appVersionUpdateListener);
        this.appVersionUpdateCheckTask.execute();
    }
    
    public void cancelAppVersionUpdate()
    {
        if (this.appVersionUpdateCheckTask != null)
        {
            // Passing false lets a running background check finish; the isCancelled check in
            // onPostExecute then suppresses the dialog.
            this.appVersionUpdateCheckTask.cancel(false);
        }
    }
    
    /**
     * Listener interface for the user to be notified when the AppData has finished loading.
     */
    public interface OnAppDataLoadedListener
    {
        public void onAppDataLoad(AppData data);
    }
    
    /**
     * AsyncTask class for loading disk and user data in a background thread
     */
    public class AppDataLoadingTask extends AsyncTask<Void, Void, Void>
    {
        private OnAppDataLoadedListener loadListener;       /** Optional: If non-null, a listener to be notified after the user disk data has been loaded */
        
        public AppDataLoadingTask(OnAppDataLoadedListener loadListener)
        {
            this.loadListener = loadListener;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            // Get the current data instance
            AppData appData = getData();
            
            // Feature: If there are cached app data, load that first
            Log.d(TAG, "Check if we need to load local data");
            // The checks and the loads all use the reference taken above.
            if (!appData.hasFinishedLoading())
            {
                try
                {
                    // Load any cached app data that is saved on the device (if there is any)
                    appData.initialLoad();
                }
                catch (SynchronizeException syncEx)
                {
                    Log.e(TAG, "Error while loading initial AppData", syncEx);
                }
            }
            
            // Feature: Check if we are online and need to download the data
            Log.d(TAG, "Check if we need to download data");
            // Runs after a failed or empty local load; if the cached data already completed
            // loading, no download happens here.
            if (!appData.hasFinishedLoading())
            {
                try
                {
                    // Download the most recent data from the server
                    appData.update();
                }
                catch (SynchronizeException syncEx)
                {
                    Log.e(TAG, "Error while downloading AppData update", syncEx);
                }
            }

            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if (this.loadListener != null)
            {
                // The listener receives whatever getData holds now, which may still be unloaded if
                // both steps failed.
                this.loadListener.onAppDataLoad(getData());
            }
        }
    }
    
    /**
     * AsyncTask class for getting app update information.
     */
    public class AppVersionUpdateCheckTask extends AsyncTask<Void, Void, AndroidUpdateInfo>
    {
        private FragmentActivity appVersionUpdateListener;       /** The activity in which the update dialog is shown */
        
        public AppVersionUpdateCheckTask(FragmentActivity appVersionUpdateListener)
        {
            this.appVersionUpdateListener = appVersionUpdateListener;
        }
        
        @Override
        protected AndroidUpdateInfo doInBackground(Void... params)
        {
            long lastUpdateTimestamp = getLastAppVersionUpdateCheck();
            Log.d(TAG, "Checking if app version update check is necessary");
            // The interval is a negative hour count. With -24 and a current time of 12:00, the
            // threshold is 12:00 the day before, and a last check made before that triggers a new
            // check.
            Calendar now = Calendar.getInstance(Locale.US); 	
            Log.d(TAG, "Last update check was at " + lastUpdateTimestamp);
            Log.d(TAG, "Time now is  " + now.getTimeInMillis());

            now.add(Calendar.HOUR, AppConfig.VERSION_UPDATE_CHECK_INTERVAL);
            Date updateCheckThreshold = now.getTime();
            Date lastUpdateDate = new Date(lastUpdateTimestamp);
            
            if (lastUpdateDate.before(updateCheckThreshold))
            {
                try
                {
                    // When an update is found, the timestamp is not saved here; onPostExecute
                    // saves it only after the dialog is shown, so a cancelled task checks again
                    // next time.
                    AndroidUpdateInfo updateInfo = getData().appUpdateCheck();
                        
                    if (updateInfo != null)
                    {
                        Log.d(TAG, "New version detected in the market. Pass on the udpate object to the UI thread.");
                        return updateInfo;                                                      
                    } 
    
                    Log.d(TAG, "This appears to be an up-to-date version of the app.");
                    Log.d(TAG, "Saving the current timestamp to remember when the update check was performed.");
                    // A failed check skips this save, so the next run retries immediately.
                    setLastAppVersionUpdateCheck();                    
                }
                catch (SynchronizeException syncEx)
                {
                    Log.e(TAG, "Error while checking for app version update", syncEx);
                }            
            }
            else
            {
                Log.d(TAG, "No update check needed at this time.");
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(AndroidUpdateInfo updateInfo)
        {
           if (isCancelled())
           {
               Log.d(TAG, "Do not show the update message because the task was cancelled");
           }
           else
           {
               if (updateInfo != null)
               {
                   // Display the dialog
                   Log.d(TAG, "Show the update message.");   
                   AppVersionUpdateDialog.showDialog(this.appVersionUpdateListener, updateInfo.getUpdateMessageTitle(), updateInfo.getUpdateMessageBody(), updateInfo.getDownloadUrl());
                       
                   // Record the update check timestamp
                   Log.d(TAG, "Saving the current timestamp to remember when the update check was performed."); 
                   setLastAppVersionUpdateCheck();
               }
           }
        }
    }
    
    
    /**
     * Performs one iteration of update of the app data, user data and stats.
     * @throws SynchronizeException Thrown when an error occurs while trying to synchronize.
     * @return True if a synchronization occurred.
     */
    public boolean trySynchronize() throws SynchronizeException
    {
        // Frist check that we are loaded and check if we HAVE any listeners waiting to be notified.
        AppData data = getData();
        boolean result = false;
        // Nothing is synchronized until loading has finished and at least one listener is
        // registered; in that case the method returns false.
        if (!data.hasFinishedLoading() || data.getListenerCount() <= 0)
        {
            Log.d(TAG, "No need to update AppData");
        }
        else
        {
            // Try to update the app data
            Log.d(TAG, "Begin updating AppData");
            boolean isChanged = data.update();

            // If the app data was updated, then we should notify all of the listeners
            if (isChanged)
            {
                Log.d(TAG, "AppData changed. Notify listeners");
                data.notifyListeners();
            }
            
            // Synchronize user data IF we are loaded
            if (data.getFestival() != null)
            {
                UserData user = getUser();
                if (user != null)
                {
                    Log.d(TAG, "Synchronize UserData");
                    // A null festival or a null user skips the user sync; stats are synchronized
                    // regardless.
                    user.synchronize();
                }
            }
            
            // Synchronize stats
            Log.d(TAG, "Synchronize stats");
            StatsData stats = getStats();
            // A SynchronizeException from any step propagates, and the result stays false.
            stats.synchronize();
            result = true;
        }
        
        return result;
    }
}
