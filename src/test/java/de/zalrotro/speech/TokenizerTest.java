/*
 * Checks the Tokenizer's phrase rules without a UI. @Before loads the stop-word and place-name
 * lists from the app's string resources. Each helper adds a Tokenizer instance for one utterance,
 * reads the result and clears the static Tokenizer.tokens list, so instances do not pile up across
 * calls. time returns the recognized hour and minute as "h:m" without zero padding. parse fills a
 * fresh ParseResult with the start query, the destination query and the wished time. Relative
 * times are compared against the clock, and one test pins the default time zone so that a same-day
 * hour can be predicted.
 */
package de.zalrotro.speech;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import de.zalrotro.places.ParseResult;
import de.zalrotro.places.Point;
import de.zalrotro.sehrmobil.R;

/** The Tokenizer's time and place rules; word lists come from the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TokenizerTest {

	@Before
	public void lists() {
		Tokenizer.initializeWordLists(RuntimeEnvironment.getApplication().getString(R.string.stopwordurl),
				RuntimeEnvironment.getApplication().getString(R.string.geonameurl));
	}

	static String time(String said) {
		Point p = Tokenizer.addInstance("x").getTimeSubString(said);
		Tokenizer.tokens.clear();
		// Point carries the hour in x and the minute in y. With no time phrase both are -1, which
		// gives "-1:-1".
		return p.x + ":" + p.y;
	}

	/**
	 * Formats now plus minutes in the same unpadded way as time. For example, 9:05 plus 10 gives
	 * "9:15" and 9:55 plus 10 gives "10:5".
	 */
	static String in(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	static ParseResult parse(String said) {
		ParseResult r = new ParseResult();
		Tokenizer.addInstance(said).getDataFromStringArray(r);
		Tokenizer.tokens.clear();
		return r;
	}

	@Test
	public void timePhrases() {
		assertEquals("2:30", time(" halb 3 "));
		assertEquals("2:45", time(" viertel vor 3 "));
		assertEquals("3:15", time(" viertel nach 3 "));
		assertEquals("4:50", time(" 10 vor 5 "));
		assertEquals("15:30", time(" 15 uhr 30 "));
		assertEquals("8:0", time(" um 8 "));
		// the first pattern in priority order wins: "halb" before "um"
		assertEquals("7:30", time(" um halb 8 "));
		assertEquals("-1:-1", time(" nach siegen "));
		// The expected value is taken both before and after parsing, so the check still passes if
		// the minute turns over in between.
		String before = in(10), said = time(" in 10 minuten ");
		assertTrue(said, said.equals(before) || said.equals(in(10)));
		// For a two-hour offset only the hour is compared, which allows for the minute changing.
		assertTrue(time(" in 2 stunden ").startsWith(in(120).split(":")[0] + ":"));
	}

	@Test
	public void daysAndPlaces() {
		ParseResult r = parse("um 15 Uhr von Siegen nach Kreuztal");
		// Queries are lists of lower-cased words, each with a trailing space. "von" fills the
		// start query and "nach" fills the destination.
		assertEquals("[siegen ]", r.getStartQuery().toString());
		assertEquals("[kreuztal ]", r.getQuery().toString());
		assertEquals(15, r.getFav_time().get(Calendar.HOUR_OF_DAY));

		// a named day: no afternoon shift, and the number word becomes a digit
		r = parse("morgen um acht zum Bahnhof");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), r.getFav_time().get(Calendar.DAY_OF_YEAR));
		assertEquals(8, r.getFav_time().get(Calendar.HOUR_OF_DAY));
		assertEquals("[bahnhof ]", r.getQuery().toString());
		// Without a "von" phrase the start query stays empty.
		assertTrue(r.getStartQuery().isEmpty());

		// a weekday is the next one to come, today's weekday a week later
		r = parse("Montag halb 9 zur Uni");
		Calendar monday = Calendar.getInstance();
		// The do-while steps at least one day, so when today is Monday the expected date is a week
		// ahead.
		do
			monday.add(Calendar.DAY_OF_YEAR, 1);
		while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
		assertEquals(monday.get(Calendar.DAY_OF_YEAR), r.getFav_time().get(Calendar.DAY_OF_YEAR));
		assertEquals(8, r.getFav_time().get(Calendar.HOUR_OF_DAY));
		assertEquals(30, r.getFav_time().get(Calendar.MINUTE));
		assertEquals("[uni ]", r.getQuery().toString());

		// no place phrase: the whole text without time phrase and stop words
		r = parse("ich will bitte Bahnhofstrasse 1 Siegen in 2 stunden");
		// The leading space in the expected query is part of the text left over.
		assertEquals("[ bahnhofstrasse 1 siegen ]", r.getQuery().toString());
		// Without a time phrase no wished time is set at all; it does not default to now.
		assertNull(parse("zum Bahnhof").getFav_time());
	}

	@Test
	public void eachParseGetsItsOwnTime() {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is 7:xx now, so "um 9" is still to come today
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset in hours is ((31 - utc + 12) % 24) - 12, which stays in -12..11 and makes the
		// local hour 7. For utc 10: 33 % 24 = 9, 9 - 12 = -3, and 10 - 3 = 7. For utc 20 the
		// offset is 11, and 20 + 11 = 31, which is hour 7.
		TimeZone.setDefault(new SimpleTimeZone(((31 - utc + 12) % 24 - 12) * 3600000, "7"));
		try {
			// Parsing a day-after-tomorrow phrase first checks that its date does not carry over
			// into the next parse.
			ParseResult first = parse("\u00fcbermorgen um 10 Uhr zum Bahnhof");
			ParseResult second = parse("um 9 Uhr zum Bahnhof");
			Calendar day = Calendar.getInstance();
			assertEquals(9, second.getFav_time().get(Calendar.HOUR_OF_DAY));
			assertEquals(day.get(Calendar.DAY_OF_YEAR), second.getFav_time().get(Calendar.DAY_OF_YEAR));
			day.add(Calendar.DAY_OF_YEAR, 2);
			assertEquals(day.get(Calendar.DAY_OF_YEAR), first.getFav_time().get(Calendar.DAY_OF_YEAR));
			assertEquals(10, first.getFav_time().get(Calendar.HOUR_OF_DAY));
		} finally {
			// Restores the default zone even when an assert fails, because the default is global
			// to the JVM.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void placesKeepAllTheirWords() {
		ParseResult r = parse("von Siegen Mitte nach Weidenauer Strasse 5 Siegen");
		assertEquals("[siegen mitte ]", r.getStartQuery().toString());
		assertEquals("[weidenauer strasse 5 siegen ]", r.getQuery().toString());
		// Street words and house numbers after "zur" stay together in one query.
		assertEquals("[bahnhofstrasse 1 siegen ]", parse("zur Bahnhofstrasse 1 Siegen").getQuery().toString());
	}

	@Test
	public void everyAlternativeIsKept() {
		for (String said : new String[] { "zum Bahnhof", "zur Schule", "zur Uni Siegen", "zur Uhr Siegen" })
			Tokenizer.addInstance(said);
		String kept = "";
		for (Tokenizer t : Tokenizer.tokens)
			kept += t.getData() + ";";
		Tokenizer.tokens.clear();
		// The expected order is not insertion order: the two three-word phrases ending in Siegen
		// come before the two-word ones.
		assertEquals("zur Uni Siegen;zur Uhr Siegen;zum Bahnhof;zur Schule;", kept);
	}
}
