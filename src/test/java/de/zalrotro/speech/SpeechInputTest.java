/*
 * Drives speech input end to end under Robolectric. speechOn builds the activity, switches speech
 * on from the menu and checks the overlay and the loaded search page. speak taps the microphone
 * and feeds a recognizer answer back to the activity. pick waits for the next place list, checks
 * it and chooses its first entry. Every loaded URL, including the javascript: calls that fill the
 * web form, is recorded in UrlLogShadow.urls, so injected and the last-URL checks see what the app
 * pushed into the page. speechOn must run before speak, since speak uses the field a.
 */
package de.zalrotro.speech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import de.zalrotro.places.ui.PoiTest;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.UrlLogShadow;
import de.zalrotro.sehrmobil.ui.BaseActivity;

/** Speech input from the menu through parsing, geocoding (service stand-in) and ListDialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UrlLogShadow.class)
public class SpeechInputTest {
	static final String PORTAL = "https://portal.transit-app.example";
	BaseActivity a;

	/** Starts the app and turns speech on from the menu. */
	void speechOn() {
		// Clears the static URL log so the checks below see only this test's loads.
		UrlLogShadow.urls.clear();
		a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		a.findViewById(R.id.SpracheingabeItem).performClick();
		// Runs the posted main-thread work, so the click's effects (overlay shown, page loaded)
		// have happened before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.speakItemOverlay).getVisibility());
		assertEquals(PORTAL + "/searchconnection", UrlLogShadow.urls.get(UrlLogShadow.urls.size() - 1));
	}

	/** Taps the microphone and gives the recognizer's answer. */
	void speak(String said) {
		a.findViewById(R.id.speakItemOverlay).performClick();
		// The click must have started the recognizer for a result; this hands back that request so
		// the answer can be matched to it.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("android.speech.action.RECOGNIZE_SPEECH", asked.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList(said)));
		// Delivers RESULT_OK with a one-entry EXTRA_RESULTS list to the activity's result
		// handling, as the recognizer would.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
	}

	/** Waits for the next place list other than the one given, checks title and items, picks the first. */
	static AlertDialog pick(AlertDialog before, int title, String item) throws InterruptedException {
		// Polls until a new dialog that is not a progress dialog is on top. With before null, the
		// first list shown satisfies it, and progress dialogs shown during lookup are skipped.
		PoiTest.waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getContext().getString(title), shadowOf(list).getTitle().toString());
		assertEquals(item, shadowOf(list).getItems()[0].toString());
		// Choosing the first item and then idling lets the app inject the chosen place into the
		// page before the caller checks the log.
		shadowOf(list).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/**
	 * True when any logged javascript: URL contains part, wherever it sits in the log.
	 */
	static boolean injected(String part) {
		return UrlLogShadow.urls.stream().anyMatch(u -> u.startsWith("javascript:") && u.contains(part));
	}

	@Test
	public void spokenTripFillsStartDestinationAndTime() throws Exception {
		speechOn();
		speak("um 15 Uhr von Siegen nach Kreuztal");

		AlertDialog start = pick(null, R.string.start_label, "57072 Siegen - Mitte");
		assertTrue(injected("$('#timeInput').val('15:00');"));
		assertTrue(injected("$('#startpoint_city').val('Siegen');"));
		// web mercator of 50.8748 N, 8.0243 E as the geocoder stand-in computes it
		assertTrue(injected("$('#coord_startpoint_x').val('893260');$('#coord_startpoint_y').val('6599177')"));
		// Only the start list has been answered, so nothing about the end point may have been
		// injected yet.
		assertFalse(injected("endpoint_city"));

		// Passing the start list makes pick wait for the destination list that follows it.
		pick(start, R.string.dest_label, "57223 Kreuztal");
		assertTrue(injected("$('#endpoint_city').val('Kreuztal');"));
		// The search call is the last load, after both places are filled.
		assertEquals("javascript:search()", UrlLogShadow.urls.get(UrlLogShadow.urls.size() - 1));
	}

	@Test
	public void unknownPlaceFallsBackToOsmSearchThenGivesUp() throws Exception {
		speechOn();
		speak("ich will nach Freudenberg");
		pick(null, R.string.dest_label, "57258 Freudenberg");
		assertTrue(injected("$('#endpoint_input').html('Freudenberg, 57258 Freudenberg');"));

		// neither the geocoder nor the OSM search knows it: the progress dialog just closes
		Dialog last = ShadowDialog.getLatestDialog();
		speak("zur Atlantis");
		// Waits until at least four progress dialogs have been shown and the latest one has
		// closed.
		PoiTest.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count() >= 4
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Only dialogs shown after last are checked. None of them may be a place list, so the
		// failed lookup offered the user no choice.
		assertFalse(ShadowDialog.getShownDialogs().stream().skip(ShadowDialog.getShownDialogs().indexOf(last) + 1)
				.anyMatch(d -> !(d instanceof ProgressDialog)));
	}
}
