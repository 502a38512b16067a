/*
 * Robolectric tests drive the launcher activity. Each test starts it through start(), which builds
 * and resumes it and then drains the main looper so that posted fragment transactions and timers
 * have run. The portal screen is then looked up by its fragment tag. The tests check the portal
 * page and its two script bridges, the splash timeout and the stored position, the back key, the
 * offline dialog, and how the sliding menu's items show, hide and open things. prefs(), idle(),
 * start() and startScreen() are package-level so that the settings tests can reuse them.
 */
package de.zalrotro.sehrmobil.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import de.taldavel.LogOutCheckInterface;
import de.zalrotro.places.ui.FourSquarePoiChooserFragment;
import de.zalrotro.sehrmobil.PageLoadIndicator;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.UrlLogShadow;
import de.zalrotro.sehrmobil.ui.innolab.EditorActivity;
import de.zalrotro.sehrmobil.ui.innolab.LogbookActivity;

/**
 * The configured shadow records every loadUrl into a static list, which the speech check in
 * eachMenuItemDoesItsJob reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UrlLogShadow.class)
public class BaseActivityTest {

	/**
	 * The application's default preference store. The activity writes the position here under lat
	 * and lon, and the settings tests read their switches from it.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs the tasks already due on the main looper, so that posted fragment transactions and
	 * callbacks have taken effect before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the activity through create, start and resume, then idles once so that the work it
	 * posts while starting has run. Each call makes a new activity against the same preferences.
	 */
	static BaseActivity start() {
		BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		idle();
		return a;
	}

	/**
	 * Returns null when no fragment carries the start tag, as in the offline case.
	 */
	static StartScreen startScreen(BaseActivity a) {
		return (StartScreen) a.getSupportFragmentManager().findFragmentByTag(BaseActivity.SMOBIL_START);
	}

	@Test
	public void launcherShowsPortalWithSplashAndStoresPosition() {
		BaseActivity a = start();
		StartScreen s = startScreen(a);
		WebView wv = (WebView) s.getView().findViewById(R.id.startscreenWV);
		assertEquals("https://portal.transit-app.example", shadowOf(wv).getLastLoadedUrl());
		// what the first screen shows, for the README's run command
		System.out.println("Portal loaded: " + shadowOf(wv).getLastLoadedUrl());
		// Opens the menu, then prints each visible sibling of the start item, reading each one as
		// a TextView.
		a.getSlidingMenu().toggle();
		android.view.ViewGroup menu = (android.view.ViewGroup) a.findViewById(R.id.startseiteItem).getParent();
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i).getVisibility() == View.VISIBLE)
				System.out.println("Menu item: " + ((android.widget.TextView) menu.getChildAt(i)).getText());
		// The page gets two script bridges: a PageLoadIndicator under bridge and a
		// LogOutCheckInterface under HTMLOUT.
		assertTrue(shadowOf(wv).getJavascriptInterface("bridge") instanceof PageLoadIndicator);
		assertTrue(shadowOf(wv).getJavascriptInterface("HTMLOUT") instanceof LogOutCheckInterface);
		assertTrue(s.mSplashDialog.isShowing());
		// no page progress: the splash still goes after five seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(s.mSplashDialog.isShowing());
		// no known position: the default one
		assertEquals(50.87928f, prefs().getFloat("lat", 0), 1e-5);
		assertEquals(8.024483f, prefs().getFloat("lon", 0), 1e-5);
		// A last known fix on the passive provider. The second start() below reads it and
		// overwrites the stored default with 52.5 and 13.4.
		Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
		loc.setLatitude(52.5);
		loc.setLongitude(13.4);
		shadowOf((LocationManager) a.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, loc);
		start();
		assertEquals(52.5f, prefs().getFloat("lat", 0), 1e-5);
		assertEquals(13.4f, prefs().getFloat("lon", 0), 1e-5);
	}

	@Test
	public void recreatedActivityKeepsItsOneStartScreen() {
		// recreate() destroys the activity and builds a new one from its saved state, so the
		// restored fragments come back and the count of StartScreen instances must still be one.
		ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
		c.recreate();
		idle();
		BaseActivity a = c.get();
		int starts = 0;
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof StartScreen) starts++;
		assertEquals(1, starts);
		// the menu's speech item acts on the restored start screen
		a.findViewById(R.id.SpracheingabeItem).performClick();
		idle();
		assertEquals(View.VISIBLE, startScreen(a).getView().findViewById(R.id.speakItemOverlay).getVisibility());
	}

	@Test
	public void backKeyGoesBackInPortalFirst() {
		BaseActivity a = start();
		StartScreen s = startScreen(a);
		WebView wv = (WebView) s.getView().findViewById(R.id.startscreenWV);
		// One key-down event is reused for both presses.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While the page has history, back is consumed, goBack runs once and the screen is marked
		// as going in reverse.
		shadowOf(wv).setCanGoBack(true);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertTrue(s.isReverse());
		// Without history, goBack is not called again, so its count stays at one.
		shadowOf(wv).setCanGoBack(false);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
	}

	@Test
	public void offlineShowsNoInternetDialogWhoseButtonsCloseOrOpenWifi() {
		// A null active network is what the activity treats as offline. It is set before start()
		// so that starting already sees it.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		BaseActivity a = start();
		assertNull(startScreen(a));
		assertFalse(prefs().contains("lat"));
		// offline the menu items stay inert
		assertFalse(a.findViewById(R.id.startseiteItem).performClick());
		// The latest dialog is the offline one. Its negative button opens the Wi-Fi settings and
		// leaves the activity running.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.noInternetMsg), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertFalse(a.isFinishing());

		// The network is still null, so a second activity shows the dialog again, and its positive
		// button finishes that activity.
		BaseActivity b = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void openingMenuShowsOptionalItemsByPrefsAndTrackingApp() {
		BaseActivity a = start();
		View people = a.findViewById(R.id.findpeopleitem);
		View speech = a.findViewById(R.id.SpracheingabeItem);
		View tracking = a.findViewById(R.id.trackingItem);
		// The people item is not on screen before the menu opens. All three optional items start
		// GONE because no preference or installed app enables them yet.
		assertFalse(people.isShown());
		a.getSlidingMenu().toggle();
		assertTrue(a.findViewById(R.id.poiitem).isShown());
		assertEquals(View.GONE, people.getVisibility());
		assertEquals(View.GONE, speech.getVisibility());
		assertEquals(View.GONE, tracking.getVisibility());
		// A click on the hidden tracking item starts nothing.
		tracking.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		// Both preferences are switched on, a user name is stored and a launcher activity is
		// registered for the tracking app's component, which together make all three items
		// eligible.
		prefs().edit().putBoolean("pref_findPeople", true).putBoolean("pref_speechInput", true)
				.putString("funf.username", "anna@mail.example").commit();
		ComponentName livy = new ComponentName("de.unisiegen.livy", "de.unisiegen.livy.Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(livy);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(livy, launcher);
		// closing leaves the items as they were; opening again updates them
		a.getSlidingMenu().toggle();
		assertEquals(View.GONE, people.getVisibility());
		a.getSlidingMenu().toggle();
		assertEquals(View.VISIBLE, people.getVisibility());
		assertEquals(View.VISIBLE, speech.getVisibility());
		assertEquals(View.VISIBLE, tracking.getVisibility());
		// The tracking item launches that component with the stored user name as userEmail. The
		// click also closes the menu, so the people item is no longer shown.
		tracking.performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(livy, started.getComponent());
		assertEquals("anna@mail.example", started.getStringExtra("userEmail"));
		assertFalse(people.isShown());
	}

	@Test
	public void eachMenuItemDoesItsJob() {
		BaseActivity a = start();
		FragmentManager fm = a.getSupportFragmentManager();
		StartScreen s = startScreen(a);
		View poiItem = a.findViewById(R.id.poiitem);

		// Each choice below is preceded by toggle(), since a click closes the menu. The isHidden
		// checks show that fragments are switched by hiding the others rather than removing them.
		a.getSlidingMenu().toggle();
		poiItem.performClick();
		idle();
		assertFalse(poiItem.isShown());
		assertTrue(fm.findFragmentByTag(BaseActivity.POI) instanceof FourSquarePoiChooserFragment);
		assertTrue(s.isHidden());

		a.getSlidingMenu().toggle();
		a.findViewById(R.id.settingsitem).performClick();
		idle();
		assertTrue(fm.findFragmentByTag(BaseActivity.SMOBIL_SETTING) instanceof SettingsFragment);
		assertTrue(fm.findFragmentByTag(BaseActivity.POI).isHidden());

		a.getSlidingMenu().toggle();
		a.findViewById(R.id.startseiteItem).performClick();
		idle();
		assertFalse(s.isHidden());
		assertTrue(fm.findFragmentByTag(BaseActivity.SMOBIL_SETTING).isHidden());
		// Returning to the start screen leaves a back stack entry named after its tag on top.
		assertEquals(BaseActivity.SMOBIL_START, fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());

		// speech switches the microphone overlay on and opens the search page
		UrlLogShadow.urls.clear();
		// The URL log is static and was filled by every earlier load, hence the clear just above.
		// Index 0 is then the first load after this click.
		a.getSlidingMenu().toggle();
		a.findViewById(R.id.SpracheingabeItem).performClick();
		idle();
		assertEquals(View.VISIBLE, s.getView().findViewById(R.id.speakItemOverlay).getVisibility());
		assertEquals("https://portal.transit-app.example/searchconnection", UrlLogShadow.urls.get(0));
		assertTrue(fm.findFragmentByTag("speech") instanceof SpeechFragment);
		// a second time switches it off
		a.getSlidingMenu().toggle();
		a.findViewById(R.id.SpracheingabeItem).performClick();
		assertEquals(View.GONE, s.getView().findViewById(R.id.speakItemOverlay).getVisibility());

		// The menu is not reopened here; performClick runs the listener whether or not the item is
		// shown.
		a.findViewById(R.id.editoritem).performClick();
		assertEquals(EditorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.logbookitem).performClick();
		assertEquals(LogbookActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
