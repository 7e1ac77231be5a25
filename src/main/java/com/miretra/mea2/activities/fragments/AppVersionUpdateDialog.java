/*
 * Shows an app-update prompt with a title, an HTML message, and OK and Cancel buttons. showDialog
 * stores the three strings as fragment arguments, so onCreateDialog can rebuild the dialog from
 * them whenever the fragment is created. OK opens the given URL with an ACTION_VIEW intent, and
 * Cancel only closes the dialog.
 */
package com.miretra.mea2.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;

import com.miretra.mea.adtran.R;

public class AppVersionUpdateDialog extends DialogFragment {
	public static final String TAG = AppVersionUpdateDialog.class.getCanonicalName();
	
	private static final String KEY_TITLE = TAG + ".title";
	private static final String KEY_MESSAGE = TAG + ".message";
	private static final String KEY_URL = TAG + ".url";
	
	/**
	 * The strings are kept in arguments because Android restores those when it recreates the
	 * fragment.
	 */
	public static void showDialog(FragmentActivity parent, String title, String message, String url) {
		AppVersionUpdateDialog dialog = new AppVersionUpdateDialog();
		
		Bundle dialogArguments = new Bundle();
		dialogArguments.putString(KEY_TITLE, title);
		dialogArguments.putString(KEY_MESSAGE, message);
		dialogArguments.putString(KEY_URL, url);
		dialog.setArguments(dialogArguments);
		
		dialog.show(parent.getSupportFragmentManager(), TAG);
	}
	 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		String title = arguments.getString(KEY_TITLE);
		String message = arguments.getString(KEY_MESSAGE);
		final String url = arguments.getString(KEY_URL);
		
		// The message is parsed as HTML, so markup in it is shown as styled text.
		@SuppressWarnings("deprecation")
		Spanned messageHtml =  Html.fromHtml(message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setMessage(messageHtml)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Any app registered for ACTION_VIEW on this URL, such as a browser or
						// store app, can receive the intent.
						Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(updateIntent);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// The handler is empty because AlertDialog buttons close the dialog by
					// themselves.
					public void onClick(DialogInterface dialog, int id) { }
				});
		return builder.create();
	}
}
