/*
 * Background service that posts the device's location to a check-in endpoint on a repeating cycle
 * and posts a checkout when it is destroyed. onStartCommand settles the Facebook user id and asks
 * AppState to load data. onAppDataLoad turns the festival's intervals into milliseconds and starts
 * the cycle. Each round on the main-thread handler asks for a GPS fix and falls back to the
 * network provider after 10 seconds. The listener posts only after a move of more than 10 m;
 * otherwise the last location is posted again once the stationary interval has passed. Posts run
 * in AsyncTasks under a Facebook or hashed anonymous identity, and an HTTP 200 stamps
 * lastUpdateTime.
 */
package com.miretra.mea2.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.miretra.mea2.AppConfig;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.util.MD5;
import com.miretra.util.network.HttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CheckinService extends Service implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {
    
    private static final String TAG = CheckinService.class.getCanonicalName();
    
    private static final String CHECKIN_API_SUFFIX = "/checkins";
    /**
     * Joined to the device's ANDROID_ID and MD5-hashed in getAnonymousId, so the raw device id is
     * never sent.
     */
    private static final String CHECKIN_ID_ANONYMOUS_PREFIX = "FQ_ANDROID";
    
    private static final String CHECKIN_KEY_IDENTITY_SOURCE = "identitySource";
    private static final String CHECKIN_KEY_IDENTITY_ID = "identityId";
    private static final String CHECKIN_KEY_SHARE = "share";
    private static final String CHECKIN_KEY_LATITUDE = "latitude";
    private static final String CHECKIN_KEY_LONGITUDE = "longitude";
    private static final String CHECKIN_KEY_MESSAGE = "message";

    private static final String CHECKIN_SOURCE_ANONYMOUS = "anonymous";
    /**
     * Share flag sent with anonymous check-ins; Facebook check-ins send "1" instead.
     */
    private static final String CHECKIN_SHARE_ANONYMOUS = "0";
    
    private static final String CHECKIN_SOURCE_FACEBOOK = "facebook";
    private static final String CHECKIN_SHARE_FACEBOOK = "1";
    
    private static final String CHECKIN_MESSAGE_INITIAL = "CHECKIN";
    private static final String CHECKIN_MESSAGE_CHECKOUT = "CHECKOUT";
    /**
     * A checkout sends this value for both latitude and longitude, because the server form always
     * carries both fields.
     */
    private static final String CHECKIN_LOCATION_CHECKOUT_VALUE = "0";
    
    private static final String HTTP_POST_REQUEST_ENCODING = "utf-8";
    
    /**
     * Prefixing the intent extra key with the canonical class name keeps it from colliding with
     * extras of other components.
     */
    private static final String BUNDLE_KEY_FACEBOOK_USER_ID = TAG + ".facebookUserId";
    
    // Intervals are defined in seconds and will be imported as milliseconds
    private static final long MILLISECONDS = 1000;
    /**
     * Subtracted from the stationary interval so a round that arrives a little early still
     * qualifies; for example, a 300 s interval becomes 300000 − 500 = 299500 ms.
     */
    private static final long STATIONARY_INTERVAL_TOLERANCE = 500;
    
    /**
     * Metres, like Location.getAccuracy. A newer fix from the same provider may be up to this much
     * less accurate and still replace the current best one.
     */
    private static final int LAST_LOCATION_ACCURACY_THRESHOLD = 200;
    
    // Try to reacquire a location from a certain provider in this amount of time
    private static final long LOCATION_PROVIDER_TIMEOUT = 10000;
    
    /**
     * Metres. A new fix must be strictly farther than this from the previous one to trigger a
     * moving check-in.
     */
    private static final int MINIMUM_DISTANCE = 10;
    
    /**
     * Null means check-ins go out under the anonymous hashed device id.
     */
    private String facebookUserId;
    private AppState appState;
    
    /**
     * Both are in milliseconds and are set only in onAppDataLoad, so they stay zero until data has
     * loaded.
     */
    private long checkinMovingInterval;
    private long checkinStationaryInterval;
    
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * The most recent fix: the candidate for the initial check-in, the base for distance checks,
     * and what a stationary re-post sends.
     */
    private Location lastLocation;
    private Handler locationUpdateHandler;
    private Runnable locationUpdateWorker;
    private Timer gpsProviderTimer;
    private Timer networkProviderTimer;
    /**
     * Wall-clock time of the last post that got HTTP 200. Zero means none has succeeded yet, so
     * the first stationary check passes as soon as a location exists.
     */
    private long lastUpdateTime = 0;
    
    /**
     * A null id adds no extra, so onStartCommand falls back to the id already held by AppState.
     */
    public static void startService(Context applicationContext, String facebookUserId) {
    	Intent service = new Intent(applicationContext.getApplicationContext(), CheckinService.class);
    	
    	if (facebookUserId != null) {
    		service.putExtra(BUNDLE_KEY_FACEBOOK_USER_ID, facebookUserId);
    	}
    	
    	applicationContext.startService(service);
    }
    
    /**
     * Starts without an identity extra; onStartCommand then reuses whatever Facebook id AppState
     * holds.
     */
    public static void startService(Context applicationContext) {
    	Intent service = new Intent(applicationContext.getApplicationContext(), CheckinService.class);
    	applicationContext.startService(service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i(TAG, "Starting the checkin service");
        appState = new AppState(this);
        
        if (intent != null && intent.hasExtra(BUNDLE_KEY_FACEBOOK_USER_ID)) {
        	facebookUserId = intent.getStringExtra(BUNDLE_KEY_FACEBOOK_USER_ID);
        	// Stored in AppState, which is where the else branch reads the id when a start carries
        	// no extra.
        	appState.setFacebookUserId(facebookUserId);
        } else {
        	facebookUserId = appState.getFacebookUserId();
        }
        
        // Passes this service as the listener; no location work begins until onAppDataLoad
        // receives the data.
        appState.loadData(this);
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	Log.i(TAG, "Destroying the checkin service");
    	
    	// Updates and timers are stopped before the checkout is queued, so no late fix or timeout
    	// fires another check-in after it.
    	if (locationManager != null) {
    		locationManager.removeUpdates(locationListener);
    	}
    	
    	if(gpsProviderTimer != null) {
    		gpsProviderTimer.cancel();
    	}
    	
    	if(networkProviderTimer != null) {
    		networkProviderTimer.cancel();
    	}
    	
    	// Send off a final checkout message.
    	new CheckoutTask().execute();
    	
    	// appState is only created in onStartCommand, so it may still be null here.
    	if (appState == null) {
    		appState = new AppState(this);
    	}
    	
    	// Safe to clear right after queuing the checkout. The task reads the facebookUserId field
    	// rather than AppState, so it still posts under this identity.
    	appState.removeFacebookUserId();
    	
    	super.onDestroy();
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // The festival gives intervals in seconds; a value of 60 becomes 60000 ms.
        checkinMovingInterval = appData.getFestival().getCheckinMovingInterval() * MILLISECONDS;
        // A value of 300 seconds becomes 300000 − 500 = 299500 ms.
        checkinStationaryInterval = appData.getFestival().getCheckinStationaryInterval() * MILLISECONDS - STATIONARY_INTERVAL_TOLERANCE;
        startCheckin();
    }
    
    /**
     * Only the first load starts the cycle; later data changes leave the running intervals
     * unchanged.
     */
    @Override
	public void onAppDataChanged(AppData appData) {
    	// We are listening for the first data load so ignore any subsequent calls.
	}
    
    /**
     * Builds the one-fix listener and the round worker, posts an initial check-in from the best
     * last-known fix, and queues the first round one moving interval later.
     */
    private void startCheckin() {
    	// A later start (e.g. after a Facebook sign-in) replaces the running cycle, so its pending
    	// round, fix request and provider timeouts go first.
    	if (locationUpdateHandler != null) {
    		// A null token removes every pending round and message on this handler.
    		// locationManager is non-null here because an earlier call set it together with the
    		// handler.
    		locationUpdateHandler.removeCallbacksAndMessages(null);
    		locationManager.removeUpdates(locationListener);
    	}
    	if (gpsProviderTimer != null) {
    		gpsProviderTimer.cancel();
    	}
    	if (networkProviderTimer != null) {
    		networkProviderTimer.cancel();
    	}
    	
    	// Acquire a reference to the system Location Manager
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
        	
			// Each round wants exactly one fix, so the listener unregisters itself on the first
			// callback.
			@Override
            public void onLocationChanged(Location location) {

				// Called when a new location is found by a location provider.
				
				locationManager.removeUpdates(this);
				Log.d(TAG, "Found location latitude: " + location.getLatitude());
	        	Log.d(TAG, "Found location longitude: " + location.getLongitude());
	        	
	        	// A fix arrived, so the pending GPS or network timeout must not go on to fall back
	        	// or to run a stationary check.
	        	if (gpsProviderTimer != null) {
	        		gpsProviderTimer.cancel();
	        	}
	        	
	        	if (networkProviderTimer != null) {
	        		networkProviderTimer.cancel();
	        	}
	        	
				// Only checkin if the user moved a minimum distance or enough time has elapsed
				if (location != null && lastLocation != null) {
					
					// For example, a 12 m move triggers an update post, while exactly 10 m goes
					// down the stationary path.
					int distanceFromLastUpdate = distanceInMetres(location, lastLocation);
					Log.d(TAG, "Distance from last location (meters): " + distanceFromLastUpdate);
					
					if (distanceFromLastUpdate > MINIMUM_DISTANCE) {
						new UpdateCheckinTask().execute(location);
					} else {
						tryCheckinStationary();
					}
					
				} else if (location != null) {
					// The first fix ever seen is posted at once, because there is nothing to
					// measure distance from.
					new UpdateCheckinTask().execute(location);
				}
				
				// Replaced even when nothing was posted, so distance is measured from the latest
				// fix, not from the last posted one.
				lastLocation = location;
            }
			
			@Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
				// Do Nothing
            }

            @Override
            public void onProviderEnabled(String provider) {
            	// Do Nothing
            }

            @Override
            public void onProviderDisabled(String provider) {
            	// Do Nothing
            }
        };
        
        // Bound to the main looper, so rounds and location callbacks run on the main thread.
        locationUpdateHandler = new Handler(getMainLooper());
        
        // The goal of this worker is to execute the code for getting a location update from the providers, which will
        // trigger a checkin if necessary if it acquires a location.
        locationUpdateWorker  = new Runnable() {
			@Override
			public void run() {

				getGpsUpdate();
			}
		};
		
    	// Grab whatever location is available initially for an immediate checkin
        List<String> matchingProviders = locationManager.getProviders(true);
        
        for (String eachProvider : matchingProviders) {
        	Location deviceLocation = locationManager.getLastKnownLocation(eachProvider);
        	
        	if (deviceLocation != null) {
        		if (isBetterLocation(deviceLocation, lastLocation)) {
        			Log.d(TAG, "Best last location is from " + eachProvider);
        			lastLocation = deviceLocation;
        		}
        	}
        }
        
        if (lastLocation != null) {
        	Log.d(TAG, "Do initial checkin at last known latitude: " + lastLocation.getLatitude());
        	Log.d(TAG, "Do initial checkin at last known longitude: " + lastLocation.getLongitude());
        	// Posted with the CHECKIN message. This task does not touch the handler, because the
        	// first round is queued just below.
        	new InitialCheckinTask().execute(lastLocation);
        }
        
        // The first round runs one moving interval after start, whether or not an initial check-in
        // was possible.
        locationUpdateHandler.postDelayed(locationUpdateWorker, checkinMovingInterval);
    }
    
    /**
     * Asks for GPS updates with zero minimum time and distance so the first fix comes as soon as
     * possible. A Timer thread gives up after LOCATION_PROVIDER_TIMEOUT ms and moves on to the
     * network provider.
     */
    private void getGpsUpdate() {
	    
    	// Try to grab a location from an available provider in order of GPS -> Network -> None.
    	boolean supportsGps = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    	boolean gpsEnabled = supportsGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	
    	if (supportsGps && gpsEnabled) {
    		// Passing the main looper delivers callbacks on the main thread, even when a later
    		// fallback is started from a Timer thread.
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, getMainLooper());
    		
    		gpsProviderTimer = new Timer();
    		
    		gpsProviderTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Log.d(TAG, "Did not find a GPS location update in time, try the network provider");
					locationManager.removeUpdates(locationListener);
					// Runs on the Timer's thread; the network request it makes still delivers on
					// the main looper.
					getNetworkUpdate();
				}
			}, LOCATION_PROVIDER_TIMEOUT);
    		
    	} else {
    		getNetworkUpdate();
    	}
    }
    
    /**
     * Same pattern as the GPS step, but a 10 s timeout here ends the chain in the stationary check
     * instead of another provider.
     */
    private void getNetworkUpdate() {
	    
    	boolean supportsNetwork = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    	boolean networkEnabled = supportsNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	
    	if (supportsNetwork && networkEnabled) {
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, getMainLooper());
    	
        	networkProviderTimer = new Timer();
        	
        	networkProviderTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Log.d(TAG, "Did not find a network location update in time");
					locationManager.removeUpdates(locationListener);
					tryCheckinStationary();
				}
			}, LOCATION_PROVIDER_TIMEOUT);
    	
    	} else {
    		// With neither provider usable, the round skips straight to the stationary check,
    		// which either re-posts or queues the next round.
    		tryCheckinStationary();
    	}
    }
    
    /**
     * Re-posts lastLocation once more than the stationary interval has passed since the last
     * successful post; otherwise it queues the next round. For example, with 299500 ms and a
     * success 200 s ago, it only reschedules. A failed post leaves lastUpdateTime unchanged, so
     * the next check tries again.
     */
    private void tryCheckinStationary() {
    	Log.d(TAG, "Check if a stationary checkin update is needed");
    	
    	if (lastLocation != null &&
    			((System.currentTimeMillis() - lastUpdateTime) > checkinStationaryInterval)) {
    		Log.d(TAG, "Checkin at last location again");
    		new UpdateCheckinTask().execute(lastLocation);
    	} else {
    		locationUpdateHandler.postDelayed(locationUpdateWorker, checkinMovingInterval);
    	}
    }
    
    /**
     * Coordinates are cut to six decimals and held as float, which keeps about seven significant
     * digits, so a latitude near 51 is accurate to about 4e-6 degrees, under half a metre.
     */
    private int distanceInMetres(Location locationOne, Location locationTwo) {

    	float latOne = ((int)(locationOne.getLatitude() * 1000000)) / 1000000.0F;
    	float lonOne = ((int)(locationOne.getLongitude() * 1000000)) / 1000000.0F;
    	float latTwo = ((int)(locationTwo.getLatitude() * 1000000)) / 1000000.0F;
    	float lonTwo = ((int)(locationTwo.getLongitude() * 1000000)) / 1000000.0F;
    	
    	// Great-circle distance using the spherical law of cosines and the earth's radius in kilometres
    	double distance = Math.acos(
    			( Math.sin( Math.toRadians(latOne) ) * Math.sin( Math.toRadians(latTwo) ) ) +
    					( Math.cos( Math.toRadians(latOne) ) * Math.cos( Math.toRadians(latTwo) ) *
    							( Math.cos( Math.toRadians(lonOne) - Math.toRadians(lonTwo) ) )
    					)) * 6371.0 * 1000.0;
    	// The cast truncates toward zero. If rounding pushes the acos argument past 1, Math.acos
    	// returns NaN, and the int cast turns NaN into 0, so identical points give 0.
    	int distanceMeters = (int)distance;
    	
    	return distanceMeters;
    }
    
    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
     private boolean isBetterLocation(Location location, Location currentBestLocation) {
         
     	boolean isBetterLocation = false;
     	
     	// With no current best, any fix wins; this is how the first provider with a last-known fix
     	// gets chosen.
     	if (currentBestLocation == null) {
             return true;
         }

         // Check whether the new location fix is newer or older
         long timeDelta = location.getTime() - currentBestLocation.getTime();
         // The moving interval doubles as the freshness window. With 60000 ms, a fix 90 s newer
         // always wins, and one 90 s older always loses.
         boolean isSignificantlyNewer = timeDelta > checkinMovingInterval;
         boolean isSignificantlyOlder = timeDelta < -checkinMovingInterval;
         boolean isNewer = timeDelta > 0;

         // If more than the moving interval has passed since the current location, use the new location
         // because the user has likely moved
         if (isSignificantlyNewer) {
             isBetterLocation = true;
         // If the new location is older by more than the moving interval, it must be worse
         } else if (isSignificantlyOlder) {
             isBetterLocation = false;
         } else {
        	 
	         // Check whether the new location fix is more or less accurate
	         int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
	         boolean isLessAccurate = accuracyDelta > 0;
	         boolean isMoreAccurate = accuracyDelta < 0;
	         // For example, 250 m against 30 m gives a delta of 220, which exceeds 200.
	         boolean isSignificantlyLessAccurate = accuracyDelta > LAST_LOCATION_ACCURACY_THRESHOLD;
	         
	         // Check if the old and new location are from the same provider
	         boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	
	         // Determine location quality using a combination of timeliness and accuracy
	         if (isMoreAccurate) {
	             isBetterLocation = true;
	         } else if (isNewer && !isLessAccurate) {
	             isBetterLocation = true;
	         } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	             isBetterLocation = true;
	         }
         }
         
         return isBetterLocation;
     }

     /** Checks whether two providers are the same */
     private boolean isSameProvider(String provider1, String provider2) {
         // Two null providers count as the same.
         if (provider1 == null) {
           return provider2 == null;
         }
         return provider1.equals(provider2);
     }
    
    private String getAnonymousId() {
    	String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The same device id always hashes to the same value, so anonymous check-ins from one
		// device share one identity.
		return MD5.encode(CHECKIN_ID_ANONYMOUS_PREFIX + androidId);
    }
    
    private String getCheckinUri() {
    	long checkinAppId = appState.getAppId();
    	
    	if (checkinAppId == AppState.APP_ID_NOT_FOUND) {
    		// Use a default if this wasn't set by the application.
    		checkinAppId = AppConfig.APP_ID;
    	}
    	
    	// Endpoint is API_PREFIX, then the app id, then API_SUFFIX, then "/checkins".
    	return AppConfig.API_PREFIX + checkinAppId + AppConfig.API_SUFFIX + CHECKIN_API_SUFFIX;
    }
    
    /**
     * Sends the fields as a UTF-8 form-encoded POST, leaving out the message field when it is
     * null. Failures are only logged, never rethrown.
     */
    private void postToServer(String identitySource, String identityId, String sharePreference,
    		String latitude, String longitude, String message) {
		
    	try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(CHECKIN_KEY_IDENTITY_SOURCE, identitySource));
			nameValuePairs.add(new BasicNameValuePair(CHECKIN_KEY_IDENTITY_ID, identityId));
			nameValuePairs.add(new BasicNameValuePair(CHECKIN_KEY_SHARE, sharePreference));
			nameValuePairs.add(new BasicNameValuePair(CHECKIN_KEY_LATITUDE, latitude));
			nameValuePairs.add(new BasicNameValuePair(CHECKIN_KEY_LONGITUDE, longitude));
			
			if (message != null) {
				nameValuePairs.add(new BasicNameValuePair(CHECKIN_KEY_MESSAGE, message));
			}
			
			HttpPost request = new HttpPost(getCheckinUri());
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP_POST_REQUEST_ENCODING));
			
			HttpClient client = HttpClientFactory.getClient();
			HttpResponse response = client.execute(request);
			
			// Only a 200 response moves lastUpdateTime forward, so failed posts do not postpone
			// the next stationary re-post.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Update the timestamp of the successful post
				lastUpdateTime = System.currentTimeMillis();
			} else {
				Log.e(TAG, "Failed to post checkin to server. Status code: "
						+ response.getStatusLine().getStatusCode());
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Failed to post checkin to server", e);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Failed to post checkin to server", e);
		} catch (IOException e) {
			Log.e(TAG, "Failed to post checkin to server", e);
		}
		
    }
    
    /**
     * Picks the identity source, id and share flag: anonymous with share "0" when there is no
     * Facebook id, otherwise Facebook with "1".
     */
    private void postToServer(String latitude, String longitude, String message) {
    	if (facebookUserId == null) {
			String anonymousId = getAnonymousId();
			Log.d(TAG, "Checkin using anonymous ID: " + anonymousId);
			postToServer(CHECKIN_SOURCE_ANONYMOUS, anonymousId, CHECKIN_SHARE_ANONYMOUS,
					latitude, longitude, message);
		} else {
			Log.d(TAG, "Checkin using Facebook ID: " + facebookUserId);
			
			postToServer(CHECKIN_SOURCE_FACEBOOK, facebookUserId, CHECKIN_SHARE_FACEBOOK,
					latitude, longitude, message);
		}
    }
    
    /**
     * Clears any queued round and queues a fresh one before posting, so the next round comes one
     * moving interval after this check-in.
     */
    private class UpdateCheckinTask extends AsyncTask<Location, Void, Void> {
    	
    	protected Void doInBackground(Location... inputLocation) {
    		Location location = inputLocation[0];
    		
    		if (locationUpdateHandler != null) {
    			locationUpdateHandler.removeCallbacksAndMessages(null);
    			locationUpdateHandler.postDelayed(locationUpdateWorker, checkinMovingInterval);
    		}
    		
    		postToServer(
    				String.valueOf(location.getLatitude()), 
    				String.valueOf(location.getLongitude()),
    				null);
    		
    		return null;
    	}
    }
    
    /**
     * Drops every pending round so the cycle stops, then posts a CHECKOUT with "0" for both
     * coordinates.
     */
    private class CheckoutTask extends AsyncTask<Void, Void, Void> {
    	
    	protected Void doInBackground(Void... input) {
    		if (locationUpdateHandler != null) {
    			locationUpdateHandler.removeCallbacksAndMessages(null);
    		}
    		
    		postToServer(CHECKIN_LOCATION_CHECKOUT_VALUE, CHECKIN_LOCATION_CHECKOUT_VALUE, CHECKIN_MESSAGE_CHECKOUT);
    		
    		return null;
    	}
    }
    
    /**
     * Posts with the CHECKIN message and leaves the handler alone, because startCheckin queues the
     * first round itself.
     */
    private class InitialCheckinTask extends AsyncTask<Location, Void, Void> {
    	
    	protected Void doInBackground(Location... inputLocation) {
    		Location location = inputLocation[0];
    		
    		postToServer(
    				String.valueOf(location.getLatitude()), 
    				String.valueOf(location.getLongitude()),
    				CHECKIN_MESSAGE_INITIAL);
    		
    		return null;
    	}
    }
}
