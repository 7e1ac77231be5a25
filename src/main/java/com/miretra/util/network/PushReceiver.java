package com.miretra.util.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miretra.mea2.activities.MoreInfoActivity;
import com.parse.ParsePushBroadcastReceiver;

/**
 * Opens More info when the user taps a push.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {
	@Override
	protected Class<? extends Activity> getActivity(Context context, Intent intent) {
		return MoreInfoActivity.class;
	}
}
