/*
 * Builds the alert that appears when location is off. The positive button sends the user to the
 * system's location source settings. The negative button only dismisses the dialog, because it has
 * no listener.
 */
package com.miretra.mea2.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.miretra.mea.adtran.R;

/**
 * Tells the user that no location provider is on, and offers the location settings or cancel.
 */
public class LocationDisabledDialog extends DialogFragment {
    public static final String TAG = LocationDisabledDialog.class.getCanonicalName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_location_disabled_title)
                .setMessage(R.string.dialog_location_disabled_message)
                .setPositiveButton(R.string.button_location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This starts the settings screen as a new activity. The alert closes
                        // itself on the click, so the user comes back to the host screen rather
                        // than to the dialog.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
