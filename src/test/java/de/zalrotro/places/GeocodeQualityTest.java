/*
 * Tests InfowareGeocodeXMLQuery's parsing of geocoder replies: which coordinates it keeps, the
 * quality codes it accepts and the error element that rejects a reply. It also tests
 * InfowareGeocodeRequest fetching a URL through a given port. The helpers build address elements
 * and turn the parsed points into one string of cities separated by spaces.
 */
package de.zalrotro.places;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import de.zalrotro.places.ui.PoiTest;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.BaseActivity;
import de.zalrotro.speech.SpeechGeocoder;

/** The geocoder reply's quality filter and coordinate rules. */
@RunWith(RobolectricTestRunner.class)
public class GeocodeQualityTest {

	/**
	 * With a null quality, the quality element is left out entirely.
	 */
	static String address(String city, String quality) {
		return "<address><city>" + city + "</city>" + (quality == null ? "" : "<quality>" + quality + "</quality>")
				+ "</address>";
	}

	/**
	 * Returns null when the parser returns null, which tells "no result" apart from an empty
	 * string.
	 */
	static String cities(String reply) throws Exception {
		Vector<Point> found = new InfowareGeocodeXMLQuery(reply).getLocations();
		if (found == null)
			return null;
		String s = "";
		for (Point p : found)
			s += p.getCity() + " ";
		return s.trim();
	}

	@Test
	public void onlyGoodQualityAddressesPass() throws Exception {
		String merc = "<address><city>A</city><coordinates><wgs84><x>8.02</x><y>50.8</y></wgs84>"
				+ "<web_mercator><x>893260</x><y>6599177</y></web_mercator></coordinates><quality>0AAA</quality></address>";
		Point a = new InfowareGeocodeXMLQuery("<r><error></error>" + merc + "</r>").getLocations().get(0);
		// only the web mercator pair is used
		assertEquals(893260, a.getX());
		assertEquals(6599177, a.getY());

		String reply = "<r>";
		for (String q : new String[] { "AAA", "AAB", "AAC", "AAD", "AAE", "AAF", "AAG", "ADD" })
			reply += address(q, q);
		for (String q : new String[] { "AAH", "ABA", "AED", "DAD", "DDD", "AAAX" })
			reply += address(q, q);
		// Of the fourteen addresses, only the first eight codes pass.
		assertEquals("AAA AAB AAC AAD AAE AAF AAG ADD", cities(reply + "</r>"));
		// an address without a quality keeps the one before it
		assertEquals("ADD same", cities("<r>" + address("ABA", "ABA") + address("none", null) + address("ADD", "ADD")
				+ address("same", null) + "</r>"));
		// A reply whose only address is rejected gives null, not an empty list.
		assertNull(cities("<r>" + address("AED", "AED") + "</r>"));
		// An error element with text rejects the whole reply, even a good address. The empty error
		// element above does not.
		assertNull(cities("<r><error>unbekannt</error>" + address("AAA", "AAA") + "</r>"));
	}

	@Test
	public void requestMadeWithAPortFetchesTheUrlsGivenToExecute() throws Exception {
		BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		Vector<Point> got = new Vector<Point>();
		// The listener is built on the start fragment, and onContentLoaded collects the result
		// into got.
		new InfowareGeocodeRequest(new SpeechGeocoder(a.getSupportFragmentManager().findFragmentByTag("start")) {
			@Override
			public void onContentLoaded(Vector<Point> result) {
				got.addAll(result);
			}
		}, 8765).execute(a.getString(R.string.geocodeURL) + "Siegen");
		// The request runs on a background thread, so the test polls until points arrive.
		PoiTest.waitFor(() -> !got.isEmpty());
		assertEquals("Siegen", got.get(0).getCity());
	}
}
