/*
 * Robolectric tests for the settings screen, opened through the launcher activity's menu. They
 * cover the logging switch and the database of events it fills, sending the logs as JSON through a
 * share chooser, and the password prompt in front of two switches. Preferences are clicked the way
 * the list would click them, by finding the row whose adapter item is the preference for a key.
 * The log also writes files under a relative sdcard folder, and the @After step empties it after
 * each test.
 */
package de.zalrotro.sehrmobil.ui;

import static de.zalrotro.sehrmobil.ui.BaseActivityTest.idle;
import static de.zalrotro.sehrmobil.ui.BaseActivityTest.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import de.zalrotro.sehrmobil.PageLoadIndicator;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.util.LogDataAdapter;
import de.zalrotro.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	/**
	 * The activity of the current test, set by openSettings() and used to open the event database.
	 */
	BaseActivity a;

	/**
	 * Clicks the settings item without opening the menu first, then idles so that the fragment
	 * transaction has run before the lookup by tag.
	 */
	SettingsFragment openSettings() {
		a = BaseActivityTest.start();
		a.findViewById(R.id.settingsitem).performClick();
		idle();
		return (SettingsFragment) a.getSupportFragmentManager().findFragmentByTag(BaseActivity.SMOBIL_SETTING);
	}

	/**
	 * Walks the preference list and clicks the position whose adapter item is the very Preference
	 * object findPreference(key) returns. A key not in the list clicks nothing. Idling afterwards
	 * lets dialogs and posted changes appear.
	 */
	static void click(SettingsFragment f, String key) {
		ListView list = f.getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == f.findPreference(key)) list.performItemClick(null, i, i);
		}
		idle();
	}

	/**
	 * Opens the event database, counts every stored row and closes it again.
	 */
	int storedEvents() {
		LogDataAdapter db = new LogDataAdapter(a);
		db.open();
		int n = db.getAllLogs().size();
		db.close();
		return n;
	}

	@After
	public void removeLogFiles() throws Exception {
		// the log writes under the relative path sdcard/sehrmobil; its folders stay, since the
		// static Logger goes on listing them
		if (new File("sdcard").exists()) {
			// Files.walk visits the root and every subfolder, but only regular files are deleted.
			// Try-with-resources closes the stream.
			try (Stream<Path> all = Files.walk(Paths.get("sdcard"))) {
				all.map(Path::toFile).filter(File::isFile).forEach(File::delete);
			}
		}
	}

	@Test
	public void loggingSwitchStoresEventsAndSendLogsWritesJsonAndOpensChooser() throws Exception {
		SettingsFragment f = openSettings();
		// This event is logged while the switch is still off, so it is not stored. The count of
		// two below holds only the bridge event and the menu click.
		Logger.appendLog("{\"id\":\"off\"}", Logger.INPUT);
		click(f, "pref_Logging");
		assertTrue(prefs().getBoolean("pref_Logging", false));
		// a page event over the bridge and a menu choice are stored
		StartScreen s = BaseActivityTest.startScreen(a);
		WebView wv = (WebView) s.getView().findViewById(R.id.startscreenWV);
		((PageLoadIndicator) shadowOf(wv).getJavascriptInterface("bridge")).logEvent("{\"id\":\"searchButton\"}");
		a.findViewById(R.id.startseiteItem).performClick();
		idle();
		assertEquals(2, storedEvents());

		// One capture is taken before sending and another before switching off below.
		Logger.takeScreenShot(s.getView(), -1, -1);
		click(f, "pref_LogSend");
		// Sending opens a chooser around an ACTION_SEND_MULTIPLE intent. Its first stream is the
		// JSON file, whose first session object maps its first key to the events in order.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		String json = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), "UTF-8");
		JSONArray sessions = new JSONObject(json).getJSONArray("sessions");
		JSONObject session = sessions.getJSONObject(0);
		JSONArray events = session.getJSONArray(session.keys().next());
		assertEquals("searchButton", events.getJSONObject(0).getJSONObject("input").getJSONObject("action").getString("id"));
		// The menu click is stored with the menu item's label as its input id.
		assertEquals("Startseite", events.getJSONObject(1).getJSONObject("input").getString("id"));

		Logger.takeScreenShot(s.getView(), -1, -1);
		click(f, "pref_Logging");
		assertFalse(prefs().getBoolean("pref_Logging", true));
		// the images combined on sending and on stopping are both kept
		assertEquals(2, new File("sdcard/sehrmobil/screens").list().length);
		// After switching off, a new event is not stored, so the count stays at two.
		Logger.appendLog("{\"id\":\"off\"}", Logger.INPUT);
		assertEquals(2, storedEvents());
		// logs can still be sent after logging is switched off
		click(f, "pref_LogSend");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void adminPromptChecksPassword() {
		SettingsFragment f = openSettings();
		// the resources hold only the password's digest
		assertFalse(a.getString(R.string.adminpw).contains("PASSWORD_PLACEHOLDER"));
		CheckBoxPreference test = (CheckBoxPreference) f.findPreference("pref_testversion");
		// Switching on opens a dialog whose view is the password field. A wrong entry leaves both
		// the box and the preference false.
		click(f, "pref_testversion");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("falsch");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(test.isChecked());
		assertFalse(prefs().getBoolean("pref_testversion", true));

		click(f, "pref_testversion");
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("PASSWORD_PLACEHOLDER");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(test.isChecked());
		assertTrue(prefs().getBoolean("pref_testversion", false));
		// switching off needs no password
		click(f, "pref_testversion");
		// Switching off builds no new dialog, so the latest one is still the dialog from switching
		// on.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(test.isChecked());

		// The people switch sits behind the same prompt. Cancelling with the negative button keeps
		// it false even with the accepted password typed.
		click(f, "pref_findPeople");
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("PASSWORD_PLACEHOLDER");
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(prefs().getBoolean("pref_findPeople", true));
	}
}
