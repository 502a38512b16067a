/*
 * Builds the alert StandWVClient shows when no network is connected; one button finishes the host
 * activity, the other opens the system Wi-Fi settings.
 */
package de.zalrotro.sehrmobil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class NoInternetDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Set the dialog message to display the error.
    builder.setMessage(R.string.noInternetMsg)
    // Add the buttons
    .setPositiveButton(R.string.noInternetOk, 
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // This closes the whole host activity, not only the dialog.
                getActivity().finish();
            }
        })
    // Set other dialog properties
    .setNegativeButton(R.string.noInternetCancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			Intent intentOpenSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			// The host activity stays open underneath, so the user comes back to it after changing
			// Wi-Fi.
			getActivity().startActivity(intentOpenSettings);
		}
	});


    // Create and return the AlertDialog object
    return builder.create();
}
}
