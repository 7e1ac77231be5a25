/*
 * Provides two static Facebook helpers: one logs in to obtain the user's Facebook ID, and the
 * other fetches check-in records for that ID from the app's server. logIn works through Facebook
 * SDK session callbacks and reports only success to its caller. getCheckedInFriends blocks on an
 * HTTP request and parses a JSON array.
 */
package com.miretra.util.network;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppConfig;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.MEAJsonReader;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.models.checkin.JsonCheckinInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

public class FacebookUtils {

	public static final String TAG = FacebookUtils.class.getCanonicalName();
	public static final String API_CHECKINS_SUFFIX = "/checkins?fbid=";

	public static interface FacebookLogInCallback {
		public void success(String userId);
	}
	
	/**
	 * Opens the active session with the login UI allowed; once the session is open, it requests
	 * the current user asynchronously and passes the user's ID to the callback. A failed login
	 * shows a toast, other closed states do nothing, and the callback is never called on failure.
	 */
	public static void logIn(final Activity activity, final FacebookLogInCallback callback) {
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override	
			public void call(final Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null user produces no callback.
							if (user != null) {
								Log.d(TAG,  "Logged in as Facebook user ID " + user.getId());
								callback.success(user.getId());
							}
						}
					});
				} else if (session.isClosed()) {
					if (state == SessionState.CLOSED_LOGIN_FAILED) {
						Log.w(TAG, "Failed to log into Facebook", exception);
						Toast.makeText(activity, activity.getString(R.string.message_facebook_checkin_failed), 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Blocks the calling thread for the whole request and parse. The user ID must not be null,
	 * since equals is called on it for each entry.
	 */
	public static List<CheckinInfo> getCheckedInFriends(AppData appData, String facebookUserId) throws SynchronizeException {
		List<CheckinInfo> result = new ArrayList<CheckinInfo>();

		try {
			HttpClient client = HttpClientFactory.getClient();
			// The URL is API_PREFIX, the app ID, API_SUFFIX, then "/checkins?fbid=" and the user
			// ID.
			String checkinsUrl = AppConfig.API_PREFIX + appData.getAppId() + AppConfig.API_SUFFIX + API_CHECKINS_SUFFIX + facebookUserId;
			
			HttpGet get = new HttpGet(checkinsUrl);
			Log.d(TAG, "Downloading " + checkinsUrl);
			get.setHeader("Cache-Control", "no-cache");
			get.setHeader("Cache-Control", "no-store");
			HttpResponse response = client.execute(get);
			final InputStream input = response.getEntity().getContent();
		
			MEAJsonReader reader = new MEAJsonReader(new InputStreamReader(input));

			try {
				// Expects the body to be one JSON array of objects. Each object becomes a check-in
				// tied to appData, and the user's own entry is left out of the result.
				reader.beginArray();
				while (reader.hasNext()) {
					CheckinInfo checkinInfo = new JsonCheckinInfo(reader.nextObject(), appData);
					if (facebookUserId.equals(checkinInfo.getFacebookId())) {
						Log.d(TAG, "This checked in friend is the current user " + checkinInfo.getFacebookId());
					} else {
						Log.d(TAG, "Found a friend checked in with Facebook: " + checkinInfo.getFacebookId());
						result.add(checkinInfo);						
					}
				}
				reader.endArray();
			} catch (JSONException e) {
				throw new SynchronizeException(e);
			} finally {
				// Closing in finally releases the response stream whether parsing succeeds or
				// throws.
				reader.close();
			}
			

		} catch (ClientProtocolException e) {
			// Protocol and I/O errors are wrapped like JSON errors, so callers catch only
			// SynchronizeException.
			throw new SynchronizeException(e);
		} catch (IOException e) {
			throw new SynchronizeException(e);
		}		

		return result;
	}
	
}
