package com.miretra.mea2.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miretra.mea.adtran.R;

/**
 * Displays a simple dialog showing the provided phone number.
 */
public class DisplayPhoneNumberDialog extends DialogFragment {
    /**
     * Also the fragment manager tag used by showDialog, and the prefix for the argument key below.
     */
    public static final String TAG = DisplayPhoneNumberDialog.class.getCanonicalName();
    private static final String KEY_PHONE_NUMBER = TAG + ".phoneNumber";

    /**
     * Use this method instead of show(FragmentActivity manager, ...) to create and set arguments
     * for you. Provides a simple launcher for this dialog.
     *
     * @param parent      The parent activity that is asking for this dialog to be displayed.
     * @param phoneNumber The phone number to display.
     */
    public static void showDialog(FragmentActivity parent, String phoneNumber) {
        DisplayPhoneNumberDialog dialog = new DisplayPhoneNumberDialog();

        // Pass the phone number through fragment arguments
        Bundle dialogArguments = new Bundle();
        // The number travels in the arguments bundle so it survives the dialog being recreated,
        // for example on rotation.
        dialogArguments.putString(KEY_PHONE_NUMBER, phoneNumber);
        dialog.setArguments(dialogArguments);

        // Show the dialog
        dialog.show(parent.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        // Arguments are set only by showDialog; a dialog created any other way has none, and this
        // line would throw.
        String phoneNumber = arguments.getString(KEY_PHONE_NUMBER);

        // Create the dialog builder and set some properties
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_display_phone_number).setMessage(phoneNumber)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // A no-op listener is enough: a positive button dismisses the dialog by
                    // itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        return builder.create();
    }
}
