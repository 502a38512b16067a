/*
 * Builds the settings screen from a preference resource and wires listeners onto it: sending log
 * files, starting and stopping logging, and guarding two check boxes behind a password prompt. A
 * click on either guarded box goes through onPreferenceTreeClick, which opens showPrompt; the
 * dialog's buttons then set the box, comparing the input's SHA-256 hex with a stored digest.
 */
package de.zalrotro.sehrmobil.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.widget.EditText;

import de.zalrotro.sehrmobil.R;
import de.zalrotro.util.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SettingsFragment extends PreferenceFragment {
	/** The settings. */
	private SharedPreferences settings;
	SharedPreferences.Editor editor;
	private String pw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences must be added before findPreference below, or those lookups find nothing.
		this.addPreferencesFromResource(R.xml.pref_general);
		this.settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.editor = settings.edit();

		Preference sendLogs = findPreference("pref_LogSend");
		sendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Logger.sendLogFiles();
				return true;
			}
		});

		final CheckBoxPreference logging = (CheckBoxPreference) findPreference("pref_Logging");
		logging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is compared as text, so a Boolean true or the string "true" both
				// start logging.
				if (newValue.toString().equals("true")) {
					logging.setChecked(true);
					Logger.startLogging(getActivity());
				} else {
					Logger.stopLogging();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Branch on key for specific Preference, otherwise do default activity.
		if (preference.getKey().equals("pref_testversion") || preference.getKey().equals("pref_findPeople")) {
			CheckBoxPreference toSwitch = (CheckBoxPreference) preference;
			// When the click leaves the box unchecked it takes the default path; when it leaves it
			// checked, the prompt decides whether it stays checked.
			if (!toSwitch.isChecked()) {
				return super.onPreferenceTreeClick(preferenceScreen, preference);
			} else {
				showPrompt(toSwitch);
				return true;
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private void showPrompt(final CheckBoxPreference preference) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
		alert.setTitle("Administration-Kennwort");
		alert.setMessage("Falls Sie Entwickler sind, haben Sie von dem Projektmitarbeitern ein Passwort erhalten. Bitte geben Sie " + "dieses ein!");
		// Without cancel, the back key cannot close the dialog, so one of the two buttons always
		// runs and sets the box.
		alert.setCancelable(false);
		final EditText input = new EditText(this.getActivity());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SettingsFragment.this.pw = input.getText().toString();
				// Any input whose digest differs from the stored string, including empty input,
				// unchecks the box.
				if (sha256(SettingsFragment.this.pw).equals(SettingsFragment.this.getString(R.string.adminpw))) {
					preference.setChecked(true);
				} else {
					preference.setChecked(false);
				}
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				preference.setChecked(false);
			}
		});
		alert.show();
	}

	/** Hex SHA-256 digest; R.string.adminpw holds only the digest of the admin password. */
	private static String sha256(String text) {
		try {
			// BigInteger drops leading zero bytes, so the 64-digit zero padding keeps the length
			// fixed; a digest beginning with byte 0x0a still prints as "0a…".
			return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			// The checked exception is rethrown unchecked, so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

}
