/*
 * Posts a reminder notification when its broadcast arrives. It uses the launcher icon found by
 * name, plus fixed ticker, title and text. A pending intent opens a web page in a viewer. The
 * notification is marked to cancel itself when tapped and is posted under id 0.
 */
package com.sellelor.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class RemindMeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The icon is looked up by name in the app's package; a missing drawable yields 0.
		int icon = context.getResources().getIdentifier("launcher_icon",
				"drawable", context.getPackageName());
		CharSequence tickerText = "Reminder: Check out Glowbeam"; // ticker-text
		Notification notification = new Notification(icon, tickerText,
				System.currentTimeMillis());
		CharSequence contentTitle = "Reminder: Check out Glowbeam"; // message title
		CharSequence contentText = "Tap to visit our website"; // message text

		Intent notifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.glowbeam.example"));
		// The fixed request code and equal intent on every broadcast make the system hand back the
		// same pending intent each time.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 345345, notifyIntent, 0);

		notification.setLatestEventInfo(context, contentTitle,
				contentText, contentIntent);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notification.flags |= Notification.FLAG_AUTO_CANCEL; // makes it disappear after pressed

		// A fixed id means each new reminder replaces the one already shown instead of adding
		// another.
		final int HELLO_ID = 0;
		nm.notify(HELLO_ID, notification);

	}

}
