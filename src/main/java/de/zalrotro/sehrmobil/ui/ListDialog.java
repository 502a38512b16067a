package de.zalrotro.sehrmobil.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.zalrotro.sehrmobil.R;
import de.zalrotro.speech.SpeechGeocoder;

/**
 * The no-argument constructor is needed when the framework recreates the fragment; items and start
 * are then unset, leaving a null list and the destination title.
 */
public class ListDialog extends DialogFragment {

	CharSequence[] items;
	boolean start;

	@SuppressLint("ValidFragment")
	public ListDialog(String[] items, boolean start) {
		this.items = items;
		this.start = start;
	}

	public ListDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Set the dialog title
		if (start) {
			builder.setTitle(R.string.start_label);
		} else {
			builder.setTitle(R.string.dest_label);
		}
		builder.setNegativeButton(R.string.cancelLocationPick,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
		// Set the list of items
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 120120 for list view
				Intent data = new Intent();
				data.putExtra("index", which);
				data.putExtra("query", items[which]);
				data.putExtra("start", start);
				// Result goes straight to the target fragment with request code GEOCODE;
				// setTargetFragment must be called before showing, or getTargetFragment returns
				// null.
				getTargetFragment().onActivityResult(SpeechGeocoder.GEOCODE, Activity.RESULT_OK,
						data);
			}
		});
		// Create the dialog and return it
		return builder.create();
	}
}
