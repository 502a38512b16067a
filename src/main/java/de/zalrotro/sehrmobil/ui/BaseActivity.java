/*
 * Hosts the app's main screen behind a left sliding menu and swaps content fragments in
 * R.id.content as menu items are tapped. onCreate checks connectivity first: when offline it only
 * shows a no-connection dialog, and when online it stores a location in the preferences, adds the
 * StartScreen and wires every menu item. Each fragment-switching item hides getActiveFragment(),
 * then adds or shows a fragment tagged with a constant and pushes a back-stack entry with that
 * same name. getActiveFragment later reads that name back as a tag, so tag and entry name must
 * stay equal. updateMenu runs whenever the menu opens, refreshing item visibility from the
 * preferences and caching the launch intent that the tracking item uses.
 */
package de.zalrotro.sehrmobil.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.zalrotro.places.ui.FourSquarePoiChooserFragment;
import de.zalrotro.sehrmobil.NoInternetDialogFragment;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.innolab.EditorActivity;
import de.zalrotro.sehrmobil.ui.innolab.LogbookActivity;
import de.zalrotro.util.Logger;

import java.io.File;

/**
 * Fragment tags double as back-stack entry names, which is how getActiveFragment finds the visible
 * fragment.
 */
public class BaseActivity extends SlidingFragmentActivity {
	public static final String	SMOBIL_SPEECH		= "speech";
	public static final String	SMOBIL_SETTING		= "setting";
	public static final String	SMOBIL_START		= "start";
	final String				SMOBIL_FIND_PEOPLE	= "findpeople";
	public static final String	TRACKING			= "tracking";
	public static final String	POI					= "poi";
	private StartScreen			viewStart;
	private View				startViewItem;
	private View				editorItem;
	private View				logbookItem;
	private View				speechItem;
	private View				settingsitems;
	private View				findPeople;
	private View				tracking;
	private View				poi;
	private String				username;
	private String				password;
	private SharedPreferences.Editor	editor;
	private SharedPreferences	settings;
	/**
	 * Launch intent for the tracking app; it stays null until updateMenu has run on a menu open
	 * and found the package, and the tracking item ignores clicks while it is null.
	 */
	private Intent				livyStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ConnectivityManager cmanager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cmanager.getActiveNetworkInfo();
		// No active network at all counts as offline, just as a network that exists but is not
		// connected does.
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnected();
		// With readAgain false, the XML defaults are written only if they have not been applied
		// before, so values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		setContentView(R.layout.activity_base);
		setBehindContentView(R.layout.activity_sliding_menu);
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		// set the Touch mode of the slideing menu
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// Shadow width and behind offset are given in pixels, not dp.
		menu.setShadowWidth(60);
		menu.setShadowDrawable(R.drawable.shadow);

		// set the slide amount of the menu in pixels
		menu.setBehindOffset(100);
		// enable fading of the menu
		menu.setFadeEnabled(true);
		menu.setFadeDegree(.35f);
		// set the View
		menu.setMenu(R.layout.activity_sliding_menu);
		startViewItem = findViewById(R.id.startseiteItem);
		editorItem = findViewById(R.id.editoritem);
		logbookItem = findViewById(R.id.logbookitem);
		speechItem = findViewById(R.id.SpracheingabeItem);
		// implementation of the "Settings" item
		settingsitems = findViewById(R.id.settingsitem);
		findPeople = findViewById(R.id.findpeopleitem);
		tracking = findViewById(R.id.trackingItem);
		// set poi view
		poi = findViewById(R.id.poiitem);
		// Visibility is refreshed on every open, so a changed preference or a newly installed
		// tracking app shows up without restarting the activity.
		menu.setOnOpenListener(new OnOpenListener() {

			@Override
			public void onOpen() {
				updateMenu();

			}
		});

		// init image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).discCache(
				new UnlimitedDiscCache(new File(getExternalCacheDir()
						+ "/sehrmobilCache/"))).build();
		ImageLoader.getInstance().init(config);
		// Reads the same default preferences file as above, now through the application context.
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		username = settings.getString("username", null);
		password = settings.getString("password", "nopassword");
		// Offline, no StartScreen is added and no click listeners are set, so the menu items do
		// nothing, and viewStart stays null.
		if (!isConnected) {
			NoInternetDialogFragment noCon = new NoInternetDialogFragment();
			noCon.show(getSupportFragmentManager(),
					"error_no_connection");
		} else {
			editor = settings.edit();
			LocationManager locManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			// The passive provider only returns a fix that was already obtained for other
			// requests; it starts no new lookup and may return null.
			Location loc = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (loc != null) {
				editor.putFloat("lat", (float) loc.getLatitude());
				editor.putFloat("lon", (float) loc.getLongitude());
				editor.commit();
			} else {
				// With no known fix, fixed fallback coordinates are written, so "lat" and "lon"
				// are always present after an online start.
				editor.putFloat("lat", 50.879280f);
				editor.putFloat("lon", 8.024483f);
				editor.commit();
			}
			// Start the Startpage, unless the fragment manager has restored it
			viewStart = (StartScreen) getSupportFragmentManager().findFragmentByTag(SMOBIL_START);
			if (viewStart == null) {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				viewStart = new StartScreen();
				// This first add is not put on the back stack, so with zero entries
				// getActiveFragment falls back to viewStart.
				transaction.add(R.id.content, viewStart, SMOBIL_START);
				transaction.commit();
			}
			startViewItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					// Adds the start screen only if no fragment carries its tag, otherwise
					// re-shows the existing one; both branches push an entry named "start".
					// Example: after opening settings and then start, the entries are [setting,
					// start], so the top name "start" resolves to the StartScreen.
					if (getSupportFragmentManager().findFragmentByTag(
							SMOBIL_START) == null) {
						StartScreen viewStart = new StartScreen();
						transaction
								.hide(getActiveFragment())
								.add(R.id.content, viewStart, SMOBIL_START);
						transaction.addToBackStack(SMOBIL_START);
					} else {
						transaction
								.hide(getActiveFragment())
								.show(getSupportFragmentManager()
										.findFragmentByTag(SMOBIL_START));
						transaction.addToBackStack(SMOBIL_START);
					}
					transaction.commit();
					// Document ToggleStart
					Logger.appendLog("{\"type\":\"Hauptmen\ufffdpunkt ausgewaehlt\", \"id\":\"Startseite\"}", Logger.INPUT);
					getSlidingMenu().toggle();
				}
			});
			// start editor activity
			editorItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							EditorActivity.class);
					startActivity(i);
				}
			});

			// start logbook activity
			logbookItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							LogbookActivity.class);
					startActivity(i);
				}
			});
			// Start the speech input "Spracheingabe"
			speechItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					if (getSupportFragmentManager().findFragmentByTag(
							SMOBIL_START) == null) {
						StartScreen viewStart = new StartScreen();
						transaction
								.hide(getActiveFragment())
								.add(R.id.content, viewStart, SMOBIL_START);
						transaction.addToBackStack(SMOBIL_START);
					} else {
						transaction
								.hide(getActiveFragment())
								.show(getSupportFragmentManager()
										.findFragmentByTag(
												SMOBIL_START));
						transaction.addToBackStack(SMOBIL_START);
					}
					// Speech input is switched on in the StartScreen held by the viewStart field,
					// before the transaction is committed.
					viewStart.enableSpeechInput();
					// Document ToggleSearch Logging
					Logger.appendLog("{\"type\":\"Hauptmen\ufffdpunkt ausgewaehlt\", \"id\":\"Sprachsuche\"}", Logger.INPUT);
					transaction.commit();
					// De-/Activate menubar
					getSlidingMenu().toggle();
				}
			});
			// start tracking app
			tracking.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Nothing happens when no launch intent was found; the item is also hidden in
					// that case by updateMenu.
					if (livyStart != null) {
						// Passes the stored funf.username, or an empty string if none is stored,
						// to the launched app.
						livyStart.putExtra("userEmail",
								settings.getString("funf.username", ""));
						startActivity(livyStart);
						// Document ToggleLivy
						Logger.appendLog("{\"type\":\"Hauptmen\ufffdpunkt ausgewaehlt\", \"id\":\"LivyTracker\"}", Logger.INPUT);
						getSlidingMenu().toggle();
					}
				}
			});

			// init poi view
			poi.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					// Same add-or-show pattern as the start item, with the back-stack entry named
					// POI so getActiveFragment can find the chooser by tag.
					if (getSupportFragmentManager().findFragmentByTag(
							BaseActivity.POI) == null) {
						FourSquarePoiChooserFragment pcf = new FourSquarePoiChooserFragment();
						transaction
								.hide(getActiveFragment())
								.add(R.id.content, pcf, BaseActivity.POI);
						transaction
								.hide(getActiveFragment())
								.addToBackStack(BaseActivity.POI);
					} else {
						transaction
								.hide(getActiveFragment())
								.show(getSupportFragmentManager()
										.findFragmentByTag(BaseActivity.POI));
						transaction.addToBackStack(BaseActivity.POI);
					}
					transaction.commit();
					// Document ToggleSearch Logging
					Logger.appendLog("{\"type\":\"Hauptmen\ufffdpunkt ausgewaehlt\", \"id\":\"POI\"}", Logger.INPUT);
					// De-/Activate menubar
					getSlidingMenu().toggle();
				}
			});

			// init settings view
			settingsitems.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					// Same add-or-show pattern, with the settings fragment tagged and its
					// back-stack entry named SMOBIL_SETTING.
					if (getSupportFragmentManager().findFragmentByTag(
							SMOBIL_SETTING) == null) {
						SettingsFragment settings = new SettingsFragment();
						transaction
								.hide(getActiveFragment())
								.add(R.id.content, settings, SMOBIL_SETTING);
						transaction.addToBackStack(SMOBIL_SETTING);
					} else {
						transaction
								.hide(getActiveFragment())
								.show(getSupportFragmentManager()
										.findFragmentByTag(SMOBIL_SETTING));
						transaction.addToBackStack(SMOBIL_SETTING);
					}
					transaction.commit();
					// document settings
					Logger.appendLog("{\"type\":\"Hauptmen\ufffdpunkt ausgewaehlt\", \"id\":\"Einstellungen\"}", Logger.INPUT);
					// toggle menu
					getSlidingMenu().toggle();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// basically this is only a check on which fragement is active
		boolean handelByFragement = false;
		// An SMobilFragment gets first chance at every key, not only Back; if it returns true the
		// key is consumed, otherwise the activity's default handling runs.
		if (getActiveFragment() instanceof SMobilFragment) {
			handelByFragement = ((SMobilFragment) getActiveFragment())
					.onBackDown(
					keyCode,
					event);
			if (!handelByFragement) {
				handelByFragement = super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		} else {
			// just deliver to super implementation
			handelByFragement = super.onKeyDown(keyCode, event);
		}
		return handelByFragement;
	}

	/**
	 * Returns the fragment whose tag equals the name of the top back-stack entry; this works only
	 * because every transaction names its entry after the tag it adds or shows. With an empty back
	 * stack it returns viewStart, which is null after an offline start, and an entry name without
	 * a matching tag also gives null.
	 */
	private Fragment getActiveFragment() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		Fragment active;
		// first check: any fragment on the backstack
		if (count > 0) {
			// take the fragment tagged with the name of the top back stack entry
			active = getSupportFragmentManager().findFragmentByTag(
					getSupportFragmentManager().getBackStackEntryAt(count - 1)
							.getName());
		} else {
			// default
			active = viewStart;
		}

		return active;
	}

	@Override
	protected void onPause() {
		// Cookie syncing and logging stop here and restart in onResume, so they only run while the
		// activity is in the foreground.
		CookieSyncManager.getInstance().stopSync();
		Logger.stopLogging();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		CookieSyncManager.getInstance().startSync();
		// Start writing Log every time resuming
		Logger.startLogging(this);
		super.onResume();
	}

	/**
	 * Needs at least one account of the given type, because the first one's name is stored as
	 * funf.username next to pw as funf.password.
	 */
	private void setUsernamePassword(String pw) {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager
				.getAccountsByType("com.google");
		// set username and password in the shared preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("funf.username", accounts[0].name);
		editor.putString("funf.password", pw);
		editor.commit();

	}

	private void updateMenu() {
		// Both preferences default to false, so these items stay hidden until enabled in the
		// settings.
		boolean findPeopleB = settings.getBoolean("pref_findPeople", false);
		if (!findPeopleB) {
			findPeople.setVisibility(View.GONE);
		} else {
			findPeople.setVisibility(View.VISIBLE);
		}
		boolean speechInput = settings.getBoolean("pref_speechInput", false);
		if (!speechInput) {
			speechItem.setVisibility(View.GONE);
		} else {
			speechItem.setVisibility(View.VISIBLE);

		}
		// Returns null when the package is not installed or has no launcher activity; that result
		// both hides the tracking item and disables its click handler.
		livyStart = getPackageManager()
				.getLaunchIntentForPackage("de.unisiegen.livy");
		if (livyStart == null) {
			tracking.setVisibility(View.GONE);
		} else {
			tracking.setVisibility(View.VISIBLE);
		}

	}
}
