/*
 * Robolectric UI tests of the point-of-interest screens, opened from BaseActivity's menu. Requests
 * run on real threads, so every helper polls with waitFor, which also idles the main looper so
 * results reach the UI. openPoi opens the chooser and waits for its three category buttons.
 * buttons waits for a given number of buttons, and venues waits for a filled list and checks its
 * size. The tag "poi" holds whichever chooser or venue-list fragment is current. UrlLogShadow
 * records every URL the web views load.
 */
package de.zalrotro.places.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import de.zalrotro.places.FourSquareCategoryRequest;
import de.zalrotro.places.FourSquareVenueRequest;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.UrlLogShadow;
import de.zalrotro.sehrmobil.ui.BaseActivity;
import de.zalrotro.sehrmobil.ui.StartScreen;

/** Points of interest from the menu, against the venue service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UrlLogShadow.class)
public class PoiTest {
	/**
	 * An address used to make a request fail.
	 */
	static final String DOWN = "http://127.0.0.1:9/";
	BaseActivity a;

	/** Idles the main looper until done holds (background requests run on real threads). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 300 rounds of 50 ms, about 15 seconds, and fails with "timed out".
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 300);
			// Idling runs callbacks posted from worker threads, such as a task's result handler.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	ViewGroup openPoi() throws InterruptedException {
		a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		a.findViewById(R.id.poiitem).performClick();
		return buttons(3);
	}

	ViewGroup buttons(int count) throws InterruptedException {
		// flowRoot may not exist until the fragment's view is created, so it is checked for null
		// first.
		waitFor(() -> a.findViewById(R.id.flowRoot) != null
				&& ((ViewGroup) a.findViewById(R.id.flowRoot)).getChildCount() == count);
		return (ViewGroup) a.findViewById(R.id.flowRoot);
	}

	static String label(ViewGroup flow, int i) {
		return ((TextView) flow.getChildAt(i).findViewById(R.id.labelpoiButton)).getText().toString();
	}

	Fragment poi() {
		return a.getSupportFragmentManager().findFragmentByTag("poi");
	}

	ListView venues(int count) throws InterruptedException {
		// The adapter stays null until the venue request finishes, so its presence marks the list
		// as loaded.
		waitFor(() -> poi() instanceof FourSquarePOIFragment && a.findViewById(R.id.list_4sqare_poi) != null
				&& ((ListView) a.findViewById(R.id.list_4sqare_poi)).getAdapter() != null);
		ListView lv = (ListView) a.findViewById(R.id.list_4sqare_poi);
		assertEquals(count, lv.getAdapter().getCount());
		return lv;
	}

	@Test
	public void categoriesSubcategoriesAndVenueLists() throws Exception {
		ViewGroup flow = openPoi();
		assertEquals("Gesundheit Essen Geldautomat", label(flow, 0) + " " + label(flow, 1) + " " + label(flow, 2));
		// The "show all" button is hidden on the top level and appears only inside a category.
		assertEquals(View.GONE, a.findViewById(R.id.button_showAllSubResults).getVisibility());
		flow.getChildAt(0).performClick();
		flow = buttons(2);
		assertEquals("Arzt Apotheke", label(flow, 0) + " " + label(flow, 1));
		// Inside a category, the free-text search field is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.view_searchPOI).getVisibility());
		// a leaf category: its venues within reach, nearest first
		flow.getChildAt(1).performClick();
		ListView lv = venues(2);
		assertEquals("Apotheke am Bahnhof", ((de.zalrotro.places.Point) lv.getAdapter().getItem(0)).getFeatureName());
		// Back returns to the subcategory buttons, waited for on the next line.
		a.onBackPressed();
		// "show all" lists the venues of every subcategory (not the one in Berlin)
		buttons(2);
		a.findViewById(R.id.button_showAllSubResults).performClick();
		venues(3);
	}

	@Test
	public void menuItemInsideCategoryShowsStartAndBackReturnsToCategory() throws Exception {
		openPoi().getChildAt(0).performClick();
		buttons(2);
		Fragment category = poi();
		// The sliding menu is opened first so its start item can be clicked.
		a.getSlidingMenu().toggle();
		a.findViewById(R.id.startseiteItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment start = a.getSupportFragmentManager().findFragmentByTag(BaseActivity.SMOBIL_START);
		assertTrue(start.isVisible());
		// The category fragment is only hidden, not removed, so back can show it again.
		assertTrue(category.isHidden());
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(category.isVisible());
		assertTrue(start.isHidden());
	}

	@Test
	public void textSearchCardsAndDestination() throws Exception {
		openPoi();
		((EditText) a.findViewById(R.id.freePoiText)).setText("Praxis");
		a.findViewById(R.id.poiSearchButton).performClick();
		ListView lv = venues(1);
		StartScreen start = (StartScreen) a.getSupportFragmentManager().findFragmentByTag("start");
		WebView wv = (WebView) start.getView().findViewById(R.id.startscreenWV);
		// The start screen's web view has already loaded the portal's search page while the venues
		// load.
		assertEquals("https://portal.transit-app.example/searchconnection", shadowOf(wv).getLastLoadedUrl());

		View card = lv.getAdapter().getView(0, null, lv);
		TextView address = (TextView) card.findViewById(R.id.address_text);
		// The address line is filled later by a separate request, so the test waits for it.
		waitFor(() -> address.getVisibility() == View.VISIBLE);
		assertEquals("Koelner Strasse 12, 57072 Siegen", address.getText().toString());
		assertEquals("Praxis Dr. Weber", ((TextView) card.findViewById(R.id.cardtitle)).getText().toString());
		// The distance is shown in kilometres with two decimals.
		assertEquals("Entfernung: 0.40 km", ((TextView) card.findViewById(R.id.venue_distance)).getText().toString());
		card.findViewById(R.id.tel_text).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0271123456", dial.getDataString());
		card.findViewById(R.id.web_text).performClick();
		assertEquals("http://praxis-weber.example", shadowOf(a).getNextStartedActivity().getDataString());

		card.findViewById(R.id.btn_startPoiSearch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isVisible());
		// once the portal page has loaded, the venue becomes the destination
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals("javascript:search()", shadowOf(wv).getLastLoadedUrl());
		// The venue's address is split into street, house number, postal code and city fields of
		// the portal form.
		assertTrue(UrlLogShadow.urls.stream().anyMatch(u -> u.contains("$('#endpoint_street').val('Koelner Strasse');"
				+ "$('#endpoint_hnr').val('12');$('#endpoint_postalcode').val('57072');$('#endpoint_city').val('Siegen')")));
	}

	@Test
	public void noResultsAndServiceDown() throws Exception {
		openPoi();
		((EditText) a.findViewById(R.id.freePoiText)).setText("Schwimmbad");
		a.findViewById(R.id.poiSearchButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.noResultsMsg), shadowOf(none).getMessage().toString());
		// Confirming the dialog closes it and leaves the chooser as the current fragment.
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(none.isShowing());
		assertTrue(poi() instanceof FourSquarePoiChooserFragment);

		// venue service down: the loaded list is emptied and the same dialog comes
		((EditText) a.findViewById(R.id.freePoiText)).setText("Apotheke");
		a.findViewById(R.id.poiSearchButton).performClick();
		ListView lv = venues(2);
		// A request that cannot reach the service is aimed at the list already shown. null and 480
		// are passed as they stand.
		new FourSquareVenueRequest((FourSquarePOIFragment) poi(), null, 480).execute(DOWN);
		// The test waits for a new dialog, distinct from the one dismissed earlier.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != none);
		assertEquals(0, lv.getAdapter().getCount());

	}

	@Test
	public void enterInSearchFieldOpensOneList() throws Exception {
		openPoi();
		EditText input = (EditText) a.findViewById(R.id.freePoiText);
		input.setText("Praxis");
		int entries = a.getSupportFragmentManager().getBackStackEntryCount();
		// Both key down and key up are sent. The back stack growing by only one shows a single
		// list was opened.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		venues(1);
		assertEquals(entries + 1, a.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void categoryServiceDownEndsLoading() throws Exception {
		a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// the chooser's own category request is held back; one to a dead address answers it
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		a.findViewById(R.id.poiitem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the override lets the next request run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		FourSquarePoiChooserFragment chooser = (FourSquarePoiChooserFragment) poi();
		assertTrue(chooser.mSplashDialog.isShowing());
		new FourSquareCategoryRequest(chooser).execute(DOWN);
		waitFor(() -> !chooser.mSplashDialog.isShowing());
		// After the failed request, the loading dialog is gone and the chooser is visible.
		assertEquals(View.VISIBLE, chooser.getView().getVisibility());
	}

	@Test
	public void osmChooserShowsFourButtons() {
		a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// commitNow adds the fragment synchronously, so its buttons can be counted right away.
		a.getSupportFragmentManager().beginTransaction().add(R.id.content, new OSMPoiChooserFragment(), "osm").commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((ViewGroup) a.findViewById(R.id.flowRoot)).getChildCount());
		// Each button is its own fragment, tagged with its label.
		for (String tag : new String[] { "Arzt", "Apotheke", "Toilette", "Finanzinstitute" })
			assertTrue(a.getSupportFragmentManager().findFragmentByTag(tag).isVisible());
	}
}
