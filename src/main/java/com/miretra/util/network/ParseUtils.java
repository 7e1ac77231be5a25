/*
 * Helpers for Parse push notifications: one checks that the Parse keys are present in resources,
 * and the other keeps the installation subscribed to a single language channel.
 */
package com.miretra.util.network;

import android.content.Context;
import android.util.Log;

import com.miretra.mea.adtran.R;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParseUtils {
	public static final String TAG = ParseUtils.class.getCanonicalName();
	
	/**
	 * True only when both the app ID and the client key strings are non-null and non-empty.
	 */
	public static boolean isParseConfigured(Context context) {		
		String parseAppId = context.getString(R.string.parse_app_id);
		String parseClientKey = context.getString(R.string.parse_client_key);
		
		return (parseAppId != null && !parseAppId.isEmpty() && parseClientKey != null && !parseClientKey.isEmpty());
	}
	
	public static void setParseLanguageChannel(Context context, String language) {
		// Unsubscribe Parse from all languages except the given language. Subscribe to the given language.
		boolean alreadySubscribed = false;
		
		// parse-android 1.10 keeps the subscribed channels on the installation.
		List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		// Copying into a set lets the loop run over a snapshot with duplicates merged; a missing
		// list is treated as no subscriptions.
		Set<String> setOfAllSubscriptions = channels == null ? new HashSet<String>() : new HashSet<String>(channels);
		// Example: with channels en and fr and language fr, en is unsubscribed and the subscribe
		// call is skipped; with no channels, fr is subscribed.
		for(String eachSubscription: setOfAllSubscriptions) {
			if (eachSubscription.equals(language)) {
				alreadySubscribed = true;
			} else {
				Log.d(TAG, "Unsubscribing from Parse channel " + eachSubscription);
				ParsePush.unsubscribeInBackground(eachSubscription);
			}			
		}
			
		if (!alreadySubscribed) {
			Log.d(TAG, "Subscribing to Parse channel " + language);
			ParsePush.subscribeInBackground(language);
		}

		// Saves the installation in the background after the changes are queued; none of these
		// calls waits for completion.
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
