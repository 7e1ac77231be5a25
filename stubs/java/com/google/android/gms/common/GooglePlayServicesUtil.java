// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the
// services are this stand-in itself, so they are available whenever the Maps stand-in is on the
// class path; the error dialog tells the status code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			Class.forName("com.google.android.gms.maps.GoogleMap");
			return ConnectionResult.SUCCESS;
		} catch (ClassNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (status " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
