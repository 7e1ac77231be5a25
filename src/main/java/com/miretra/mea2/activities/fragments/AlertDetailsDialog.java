/*
 * Shows one alert's title, HTML description and optional link in a dialog, and tells the host
 * activity when the alert is dismissed. showDialog copies the alert's fields into the fragment
 * arguments, and onCreateDialog reads them back to build the dialog. onAttach stores the host
 * activity as the listener, so that activity must implement AlertDetailsDialogListener or
 * attaching fails with ClassCastException. The View button opens internal URLs in
 * WebBrowserActivity and other URLs through an ACTION_VIEW intent.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.activities.WebBrowserActivity;
import com.miretra.mea2.models.Alert;

public class AlertDetailsDialog extends DialogFragment {
	/**
	 * The canonical class name serves as the fragment-manager tag and the log tag, and prefixes
	 * every argument key so the keys stay distinct from other classes' keys.
	 */
	public static final String TAG = AlertDetailsDialog.class.getCanonicalName();
	
	private static final String BUNDLE_KEY_ID = TAG + ".id";
	private static final String BUNDLE_KEY_TITLE = TAG + ".title";
	private static final String BUNDLE_KEY_DESCRIPTION = TAG + ".message";
	private static final String BUNDLE_KEY_URL = TAG + ".url";
	private static final String BUNDLE_KEY_IS_INTERNAL = TAG + ".isInternal";
	
	public interface AlertDetailsDialogListener {
	    void onDismissed(long alertId);
	}
	 
	/**
	 * Stores plain values rather than the Alert object, because Android restores fragment
	 * arguments when it recreates the fragment, for example after a rotation.
	 */
	public static void showDialog(FragmentActivity parent, Alert alert) {
		AlertDetailsDialog dialog = new AlertDetailsDialog();
		
		// Supply alert's details as arguments.
		Bundle dialogArguments = new Bundle();
		dialogArguments.putLong(BUNDLE_KEY_ID, alert.getId());
		dialogArguments.putString(BUNDLE_KEY_TITLE, alert.getTitle());
		dialogArguments.putString(BUNDLE_KEY_DESCRIPTION, alert.getDescription());
		dialogArguments.putString(BUNDLE_KEY_URL, alert.getUrl());
		dialogArguments.putBoolean(BUNDLE_KEY_IS_INTERNAL, alert.isInternal());
		dialog.setArguments(dialogArguments);
		
		dialog.show(parent.getSupportFragmentManager(), TAG);
	}
	 
	// Use this instance of the interface to deliver action events
	AlertDetailsDialogListener mListener;
	 
	// Override the Fragment.onAttach() method to instantiate the AlertDetailsDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the AlertDetailsDialogListener so we can send events to the host
			mListener = (AlertDetailsDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement AlertDetailsDialogListener");
		}
	}
	 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		
		// These values come from showDialog; a missing key falls back to the Bundle defaults of 0,
		// null or false.
		final long alertId = arguments.getLong(BUNDLE_KEY_ID);
		final String title = arguments.getString(BUNDLE_KEY_TITLE);
		final String description = arguments.getString(BUNDLE_KEY_DESCRIPTION);
		final String url = arguments.getString(BUNDLE_KEY_URL);
		final boolean isInternal = arguments.getBoolean(BUNDLE_KEY_IS_INTERNAL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// A null or empty title leaves the dialog without a title bar text.
		if (title != null && ! title.isEmpty())
			builder.setTitle(title);
		
		// The description is parsed as HTML, so markup in it is shown as styled text; a null or
		// empty description adds no message.
		if (description != null && ! description.isEmpty()) {
			@SuppressWarnings("deprecation")
			Spanned descText = Html.fromHtml(description);
			builder.setMessage(descText);
			
		}
		
		// The View button exists only when a URL is present; otherwise Dismiss is the only button.
		if (url != null && ! url.isEmpty()) {
			builder.setPositiveButton(R.string.button_view, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Internal alerts open in the in-app browser, which is also passed the title;
					// other alerts go to whatever app handles the URL.
					if (isInternal) {
						WebBrowserActivity.startActivityForUrl(getActivity(), title, url);
					} else {
						// If no installed app can view the URL, the failure is only logged, so the
						// click does not crash the activity.
						try {
							Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(updateIntent);
						} catch (ActivityNotFoundException exp) {
							Log.w(TAG, "Could not find an app that handles the URL: " + url);
						}
					}
				}
			});
		}
		
		// onDismissed is called only from this button; closing the dialog with Back or by touching
		// outside it does not notify the listener.
		builder.setNegativeButton(R.string.button_dismiss, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onDismissed(alertId);
				dismiss();
			}
		});
		
		return builder.create();
	}
}
