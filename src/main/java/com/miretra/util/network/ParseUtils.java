package com.miretra.util.network;

import android.content.Context;
import android.util.Log;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.activities.MoreInfoActivity;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.util.Set;

public class ParseUtils {
	public static final String TAG = ParseUtils.class.getCanonicalName();
	
	/**
	 * True only when both the app ID and client key strings are non-empty.
	 */
	public static boolean isParseConfigured(Context context) {		
		String parseAppId = context.getString(R.string.parse_app_id);
		String parseClientKey = context.getString(R.string.parse_client_key);
		
		return (parseAppId != null && !parseAppId.isEmpty() && parseClientKey != null && !parseClientKey.isEmpty());
	}
	
	/**
	 * Leaves the installation subscribed to exactly one language channel; an existing matching
	 * subscription is kept, not renewed.
	 */
	public static void setParseLanguageChannel(Context context, String language) {
		// Unsubscribe Parse from all languages except the given language. Subscribe to the given language.
		boolean alreadySubscribed = false;
		
		Set<String> setOfAllSubscriptions = PushService.getSubscriptions(context);
		for(String eachSubscription: setOfAllSubscriptions) {
			if (eachSubscription.equals(language)) {
				alreadySubscribed = true;
			} else {
				Log.d(TAG, "Unsubscribing from Parse channel " + eachSubscription);
				PushService.unsubscribe(context, eachSubscription);
			}			
		}
			
		if (!alreadySubscribed) {
			Log.d(TAG, "Subscribing to Parse channel " + language);
			PushService.subscribe(context, language, MoreInfoActivity.class);
		}

		// Saves the installation after the channel changes so the server sees the new
		// subscriptions.
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
