/*
 * Robolectric tests for two pickers that return their choice as an activity result: a calendar
 * with a year spinner, and a picker whose page runs in a WebView and writes its values through a
 * script bridge. Each picker is started with an intent carrying a selector and default values as
 * an int array of year, month and day. The selector comes back unchanged in the result. OK
 * finishes with RESULT_OK and the picked extras; back finishes with RESULT_CANCELED.
 */
package de.zalrotro.sehrmobil.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

import de.zalrotro.sehrmobil.R;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/**
	 * Starts the WebView picker for the selector birthdayPicker with 1990, 4 and 17 as defaults.
	 * Each call builds a fresh activity.
	 */
	static DatiPickerDialog open() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), DatiPickerDialog.class)
				.putExtra(DatiPickerDialog.SELECTOR, "birthdayPicker")
				.putExtra(DatiPickerDialog.TITLE_INFO, "Geburtstag")
				.putExtra(DatiPickerDialog.DEFAULT_VALUES, new int[] { 1990, 4, 17 });
		return Robolectric.buildActivity(DatiPickerDialog.class, in).setup().get();
	}

	/**
	 * Depth-first search for the cell of the shown month whose label equals day. The current-month
	 * check skips the days of neighbouring months shown at the grid's edges, whose labels can
	 * repeat. Returns null if no cell matches.
	 */
	static CalendarCellView cell(View v, String day) {
		if (v instanceof CalendarCellView && ((CalendarCellView) v).isCurrentMonth()
				&& day.equals(((CalendarCellView) v).getDayOfMonthTextView().getText().toString()))
			return (CalendarCellView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CalendarCellView c = cell(((ViewGroup) v).getChildAt(i), day);
			if (c != null) return c;
		}
		return null;
	}

	@Test
	public void calendarReturnsPickedDayAndYearOnOkAndCancelsOnBack() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TimesSquareActivity.class)
				.putExtra(TimesSquareActivity.SELECTOR, "dateInput")
				.putExtra(TimesSquareActivity.DEFAULT_VALUES, new int[] { 2020, 0, 10 });
		TimesSquareActivity t = Robolectric.buildActivity(TimesSquareActivity.class, in).setup().get();
		Spinner years = (Spinner) t.findViewById(R.id.yearNumberPicker);
		// The spinner starts on the default year. Its item is an Integer, which is compared with
		// the boxed 2020.
		assertEquals(2020, years.getSelectedItem());
		cell(t.findViewById(R.id.calendar_view), "15").performClick();
		// One position further down is the next year, 2021. The idle lets the posted selection
		// callback run before OK is pressed.
		years.setSelection(years.getSelectedItemPosition() + 1);
		shadowOf(Looper.getMainLooper()).idle();
		t.findViewById(R.id.dati_ok).performClick();
		assertTrue(t.isFinishing());
		Intent r = shadowOf(t).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		assertEquals(15, r.getIntExtra("day", 0));
		// The month stays 0 from the defaults, the day comes from the clicked cell and the year
		// from the spinner.
		assertEquals(0, r.getIntExtra("month", -1));
		assertEquals(2021, r.getIntExtra("year", 0));
		assertEquals("dateInput", r.getStringExtra(TimesSquareActivity.SELECTOR));

		// A fresh activity built from the same intent and closed with back reports
		// RESULT_CANCELED.
		t = Robolectric.buildActivity(TimesSquareActivity.class, in).setup().get();
		t.findViewById(R.id.dati_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
	}

	@Test
	public void datiPickerReturnsPickedValuesOnOkAndCancelsOnBack() throws Exception {
		DatiPickerDialog d = open();
		WebView wv = (WebView) d.findViewById(R.id.datiWV);
		assertEquals("file:///android_asset/dati/test.html", shadowOf(wv).getLastLoadedUrl());
		// The \A delimiter matches only at the start of input, so next() returns the whole asset
		// as one token. This checks that the page defines the two functions the picker calls.
		try (InputStream page = d.getAssets().open("dati/test.html")) {
			String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
			assertTrue(html.contains("function dateTimePicker(") && html.contains("function setResult("));
		}
		// the picker shows once the page is loaded
		assertFalse(d.isVisible());
		// Reporting 100 percent progress through the chrome client counts as the page having
		// loaded. The dialog then shows and loads a javascript: URL calling dateTimePicker,
		// passing the bridge named android and setResult as the callback.
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		assertTrue(d.isVisible());
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("dateTimePicker('test','date','wp light', android ,setResult)"));
		// what the page's setResult writes over the bridge; -1 leaves a value out
		PickerBridge values = (PickerBridge) shadowOf(wv).getJavascriptInterface("android");
		values.setDay(3);
		values.setStartHour(8);
		values.setStartMin(30);
		values.setEndMin(-1);
		d.findViewById(R.id.dati_ok).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		Intent r = shadowOf(d).getResultIntent();
		// Day 3 comes over the bridge, while month 4 and year 1990 are the defaults, since nothing
		// overwrote them. The end minute written as -1 is left out of the extras.
		assertEquals(3, r.getIntExtra("day", 0));
		assertEquals(4, r.getIntExtra("month", 0));
		assertEquals(1990, r.getIntExtra("year", 0));
		assertEquals(8, r.getIntExtra("startHour", 0));
		assertEquals(30, r.getIntExtra("startMinute", 0));
		assertFalse(r.hasExtra("endMinute"));
		assertEquals("birthdayPicker", r.getStringExtra(DatiPickerDialog.SELECTOR));

		// Back on a fresh picker finishes with RESULT_CANCELED and no result data.
		DatiPickerDialog back = open();
		back.findViewById(R.id.dati_back).performClick();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertNull(shadowOf(back).getResultIntent());
	}
}
