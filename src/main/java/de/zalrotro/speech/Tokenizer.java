/*
 * Parses one German utterance into a ParseResult holding a transport mode, a target time as a
 * Calendar, and destination and optional start queries. getDataFromStringArray sets the order:
 * prepareInput normalizes the text into toProcess, then the mode, day, time and place steps run on
 * it, each adding its matched phrase to toRemove so the fallback query can strip it. Stop words
 * and place names are read line by line from the URLs given to initializeWordLists and cached in
 * static sets shared by all instances, as are tokens and now. Creating an instance inserts it into
 * tokens, which calls compareTo and so loads the place names; initializeWordLists must therefore
 * run before addInstance.
 */
package de.zalrotro.speech;

import de.zalrotro.places.ParseResult;
import de.zalrotro.places.Point;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tokenizer implements Comparable<Tokenizer> {

	/**
	 * Lookup tables shared by every instance.
	 */
	private static Utility constants = new Utility();
	private static Calendar now;
	private static TreeSet<String> sw;
	private static String stopWordUrl;
	private static String geoNamesUrl;
	private static TreeSet<String> gn;
	private static Tokenizer me;
	private String data;
	/**
	 * Size of tokens just before this instance was added, so the first gets 0, the next 1, and so
	 * on; compareTo uses it as the tie-breaker.
	 */
	private int index;
	/**
	 * Kept in compareTo order, not insertion order.
	 */
	public static TreeSet<Tokenizer> tokens = new TreeSet<Tokenizer>();
	private String query;
	private String startQuery;

	/**
	 * Indexes into the pattern array of getTimeSubString; each must equal its pattern's position
	 * there, because the matching position is stored in foundTimeType and switched on.
	 */
	private final int VIERTELNACHVOR = 0;
	private final int HALB = 1;
	private final int XUHRY = 2;
	private final int INXMINUTESTUNDE = 3;
	private final int UMX = 4;
	/**
	 * Both stay -1 until a pattern matches.
	 */
	private int foundGeoType = -1;
	private int foundTimeType = -1;
	/**
	 * Indexes into the pattern array of getGeoInfoString, under the same rule.
	 */
	private final int VON_NACH = 0;
	private final int ZUM_ZUR_INS_NACH = 1;

	/**
	 * Phrases stripped from the fallback query; as a TreeSet they are removed in alphabetical
	 * order, not in the order they were found.
	 */
	private TreeSet<String> toRemove = new TreeSet<String>();
	private String time;
	/**
	 * Number of days to add to today; 0 means today.
	 */
	private int dayHours = 0;
	/**
	 * -1 means no minute or hour was recognized.
	 */
	private int minute = -1;
	private int stunde = -1;
	/**
	 * One-based position in Utility.transportModes, 0 when none was found.
	 */
	private int transportMode = 0;
	/**
	 * Normalized text, always starting and ending with a space, so patterns such as " morgen" or "
	 * nach " also match at the edges.
	 */
	private String toProcess = "";
	private String containedGeoName;
	/**
	 * Cached in containedGeoName when data holds no place name, so the search runs only once per
	 * instance.
	 */
	private String NO_GEONAME = "nogeoname";

	public String getData() {
		return data;
	}

	private Tokenizer(String data) {
		this.data = data;
		this.index = tokens.size();
		tokens.add(this);
	}

	public static Tokenizer addInstance(String data) {
		return new Tokenizer(data);
	}

	/**
	 * Only stores the URLs; the lists are fetched on first use.
	 */
	public static void initializeWordLists(String sourceStopwords, String sourceGeonames){
		geoNamesUrl = sourceGeonames;
		stopWordUrl = sourceStopwords;
	}
	
	/**
	 * extractDay must precede buildTime because the afternoon rule there depends on dayHours.
	 * getGeoInfoString sets query and startQuery; only when no place pattern matched is the query
	 * rebuilt from toProcess minus toRemove and the stop words.
	 */
	public void getDataFromStringArray(ParseResult presult) {
			prepareInput(this.data);
			if (extractTransportMode(toProcess))
				presult.addMode("" + transportMode);
			extractDay(toProcess);
			extractTime(toProcess);
			Calendar tmp = buildTime();
			if (tmp != null)
				presult.addTime(tmp);

			sw = getStopWords();
			getGeoInfoString(toProcess);
			if (query == null)
				presult.addQuery(getQuery(sw));
			else
				presult.addQuery(query);
			if (startQuery != null)
				presult.addStartQuery(startQuery);
	}
	

	/**
	 * Returns null when no hour, minute or day offset was found. Each call starts from a new
	 * Calendar set to the current time.
	 */
	private Calendar buildTime() {
		now = Calendar.getInstance();

		// An hour below 12 that has already passed today becomes an afternoon hour, and any hour
		// below 6 does too; relative "in ..." times are already in 24-hour form and skip both. At
		// 14:00, "um 3" gives 3, which has passed, so 15; "morgen um 5" skips the first rule, but
		// 5 is below 6, so 17.
		if (stunde != -1) {
			if (dayHours == 0 && now.get(Calendar.HOUR_OF_DAY) >= stunde && stunde < 12 && foundTimeType!=INXMINUTESTUNDE)
				stunde += 12;
			
			if (stunde < 6 && foundTimeType!=INXMINUTESTUNDE)
				stunde += 12;
		}

		if (stunde != -1)
			now.set(Calendar.HOUR_OF_DAY, stunde);

		if (minute != -1)
			now.set(Calendar.MINUTE, minute);

		// The day is first reset to today; the offset is then added on top.
		if (dayHours != 0) {
			now.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			now.add(Calendar.DAY_OF_YEAR, dayHours);
		}

		if (stunde == -1 && minute == -1 && dayHours == 0)
			return null;
		else
			return now;
	}

	/**
	 * getTimeSubString never returns null, so this always copies its values and returns true; with
	 * no match both fields stay -1.
	 */
	private boolean extractTime(String process) {
		Point p = getTimeSubString(process);
		if (p != null) {
			stunde = p.x;
			minute = p.y;
			return true;
		}
		return false;
	}

	/**
	 * Reads the field toProcess rather than its argument. A weekday later in this list overrides
	 * an earlier one, and any weekday overrides "morgen"; the leading space keeps " morgen" from
	 * matching inside "übermorgen".
	 */
	private boolean extractDay(String txt) {
		int day = 0;
		if (toProcess.contains("montag")) {
			day = Calendar.MONDAY;
			toRemove.add("montag");
		}
		if (toProcess.contains("dienstag")) {
			day = Calendar.TUESDAY;
			toRemove.add("dienstag");
		}
		if (toProcess.contains("mittwoch")) {
			day = Calendar.WEDNESDAY;
			toRemove.add("mittwoch");
		}
		if (toProcess.contains("donnerstag")) {
			day = Calendar.THURSDAY;
			toRemove.add("donnerstag");
		}
		if (toProcess.contains("freitag")) {
			day = Calendar.FRIDAY;
			toRemove.add("freitag");
		}
		if (toProcess.contains("samstag")) {
			day = Calendar.SATURDAY;
			toRemove.add("samstag");
		}
		if (toProcess.contains("sonntag")) {
			day = Calendar.SUNDAY;
			toRemove.add("sonntag");
		}
		if (toProcess.contains(" morgen")) {
			dayHours = 1;
			toRemove.add(" morgen");

		}
		if (toProcess.contains("\u00fcbermorgen")) {
			dayHours = 2;
			toRemove.add("\u00fcbermorgen");
		}
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Offsets use Calendar's numbering, Sunday 1 to Saturday 7. On a Wednesday (4), "freitag"
		// (6) gives 2; on a Friday (6), "montag" (2) gives 7 - 4 = 3; naming today's weekday gives
		// 7, one week ahead.
		if (day != 0) {
			if (day > today) {
				dayHours = day - today;
				if (dayHours == 0)
					dayHours = 7;
			} else {
				dayHours = 7 - Math.abs(day - today);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The first list entry found wins, e.g. " mit dem bus " gives 1; the padding spaces stop an
	 * entry from matching inside a longer word.
	 */
	private boolean extractTransportMode(String completeinput) {
		for (int i = 0; i < constants.transportModes.size(); i++) {
			String str = constants.transportModes.get(i);
			if (completeinput.contains(" " + str + " ")) {
				transportMode = i + 1;
				toRemove.add(str);
				return true;
			}
		}
		return false;
	}

	/**
	 * Each toRemove phrase is deleted wherever it occurs as a plain substring, then stop words are
	 * dropped and each remaining word is followed by one space.
	 */
	private void removeAdditionalWords(TreeSet<String> stopwords) {
		query = toProcess;

		for (String s : toRemove) {
			query = query.replace(s, "");
		}
		
		final String words[] = text2words(query);
		query = "";
		for (String a : words) {
			if (!stopwords.contains(a)) {
				query += a;
				query += " ";
			}
		}
	}

	/**
	 * Runs of spaces left by removed phrases and empty split parts collapse to one; a single
	 * leading or trailing space can remain.
	 */
	public String getQuery(TreeSet<String> stopwords) {
		removeAdditionalWords(stopwords);
		query = query.replaceAll("(\\s){2,}", " ");
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Lower-cases with German rules, replaces each U+FFFD character with "ss" and maps number
	 * words to digits, so "Zum Bahnhof um drei" becomes " zum bahnhof um 3 ".
	 */
	private void prepareInput(String txt) {
			toProcess = "";
			final String words[] = text2words(txt.toLowerCase(Locale.GERMANY)
					.replace("\ufffd", "ss"));

			int i = 0;
			for (String a : words) {
				if (constants.timeTranslate.containsKey(a))
					words[i] = constants.timeTranslate.get(a);
				toProcess += " " + words[i];
				i++;
			}
			toProcess += " ";
	}

	/**
	 * Splits on single spaces only, so double spaces yield empty words.
	 */
	private String[] text2words(String txt) {
		return txt.split(" ");
	}

	/**
	 * An empty cached set counts as not loaded, so a failed download is retried on the next call.
	 */
	private TreeSet<String> loadStopWords(boolean forceReload) {
		TreeSet<String> words = new TreeSet<String>();

		if (sw != null && sw.size() != 0 && !forceReload)
			return sw;

		return (sw = requestWords(stopWordUrl));
	}

	private TreeSet<String> getGeoNames() {
		return loadGeoNames(false);
	}

	private TreeSet<String> loadGeoNames(boolean forceReload) {
		// TODO: Wenn man wollte, kann man getStopWords und loadGeoNames
		// zusammenfassen
		TreeSet<String> words = new TreeSet<String>();

		if (gn != null && gn.size() != 0 && !forceReload)
			return gn;

		return (gn = requestWords(geoNamesUrl));
	}

	private TreeSet<String> getStopWords() {
		return loadStopWords(false);
	}

	/**
	 * Tries the patterns in array order and keeps the first match, so "viertel nach 8 uhr" is read
	 * as viertel-nach, not as x-uhr. Returns the hour in x and the minute in y, or (-1, -1) when
	 * nothing matched; "viertel vor 8" gives 7:45, "10 nach 8" gives 8:10, "halb 3" gives 2:30, "8
	 * uhr 15" gives 8:15.
	 */
	public Point getTimeSubString(String input) {
		Point result = new Point(-1, -1);

		// Regex für das Erkennen spezieller Zeitformulierungen
		Pattern viertelPattern = Pattern
				.compile("((viertel)|(\\d{1,2}))\\s((vor)|(nach))\\s\\d{1,2}");
		Pattern halbPattern = Pattern.compile("(halb)\\s\\d{1,2}");
		Pattern uhrPattern = Pattern.compile("\\d{1,2}\\s(uhr)(\\s\\d{1,2})?");
		Pattern inPattern = Pattern
				.compile("(in)\\s(\\d{1,2}|(einer))\\s((stunde)(n)?|(minute)(n)?|(viertel)|(halben))(\\s((stunde)|(minute)))?");
		// The look-behind keeps "um" out of the match, so only the number is stored in time and
		// added to toRemove.
		Pattern umPattern = Pattern.compile("(?<=\\s(um)\\s)(\\d{1,2})");

		Pattern[] patterns = { viertelPattern, halbPattern, uhrPattern, inPattern, umPattern };
		for (int i = 0; i < patterns.length; i++) {
			Matcher matcher = patterns[i].matcher(input);
			if (matcher.find()) {
				foundTimeType = i;
				time = matcher.group(0);
				toRemove.add(matcher.group());
				break;
			}
		}
		if (foundTimeType != -1) {

			// Hier wird zwischen den verschiedenen Zeitformulierungen
			// unterschieden und diese entsprechend berechnet
			time = time.replace("einer", "1");
			String[] erg = time.split(" ");
			switch (foundTimeType) {
			case VIERTELNACHVOR:
				// wir unterscheiden nach, und vor
				if (erg[1].equals("vor")) {
					// wir unterscheiden dann zwischen
					// viertel vor, und 10(zahl) vor
					if (erg[0].equals("viertel")) {
						// bei viertel vor rechnen wir 60-viertel
						result.y = 45;
						result.x = Integer.valueOf(erg[2]) - 1;
					} else {
						// bei einer Zahl vor rechnen wir 60-zahl
						result.y = 60 - Integer.valueOf(erg[0]);
						result.x = Integer.valueOf(erg[2]) - 1;
					}
				} else {
					// wir unterscheiden dann zwischen
					// viertel nach, und 10(zahl) nach
					if (erg[0].equals("viertel")) {
						// bei viertel nach rechnen wir nur
						// viertel
						result.y = 15;
						result.x = Integer.valueOf(erg[2]);
					} else {
						// bei einer Zahl nach rechnen wir nur
						// zahl
						result.y = Integer.valueOf(erg[0]);
						result.x = Integer.valueOf(erg[2]);
					}
				}
				break;
			case HALB:
				// halb rechnen wir 60-30= 30 Minuten nach
				result.y = 30;
				result.x = Integer.valueOf(erg[1]) - 1;
				break;
			case INXMINUTESTUNDE:
				// Relative times are added to the current clock. "in 20 minuten" adds 20 minutes;
				// "in einer halben stunde" splits into four words, so only the contains checks
				// apply and 30 minutes are added.
				Calendar now = Calendar.getInstance();
				if (time.contains(" viertel") && time.contains("stunde"))
					now.add(Calendar.MINUTE, 15);
				if (time.contains(" halben") && time.contains("stunde"))
					now.add(Calendar.MINUTE, 30);
				if (erg.length == 3) {
					if (erg[2].startsWith("stunde")) {
						now.add(Calendar.HOUR_OF_DAY, Integer.valueOf(erg[1]));
					}
					if (erg[2].startsWith("minute")) {
						now.add(Calendar.MINUTE, Integer.valueOf(erg[1]));
					}
				}
				result.x = now.get(Calendar.HOUR_OF_DAY);
				result.y = now.get(Calendar.MINUTE);
				break;
			case UMX:
				// um 10 rechnen wir ganz normal zahl=Stunde
				result.y = 0;
				result.x = Integer.valueOf(erg[0]);
				break;
			case XUHRY:
				result.x = Integer.valueOf(erg[0]);
				if (erg.length == 3) {
					result.y = Integer.valueOf(erg[2]);
				} else {
					result.y = 0;
				}

				break;

			default:
				System.err
						.println("Zeiterkennung:Keine verst\ufffdndlichen Zeitinformationen gefunden");
			}
		}
		return result;
	}

	/**
	 * Tries the von-nach pattern, then the single-connector pattern; the first match fills
	 * startQuery and query, and its whole text goes into toRemove. Callers read those fields, not
	 * the return value.
	 */
	public boolean getGeoInfoString(String input) {
		Pattern vonNach = Pattern
				.compile("(?:von(?:\\sder\\s|\\sdem\\s|\\sden\\s)?|vom)\\s?((?:\\S*\\s)*)(?:nach |zu |zu dem |zu der |zum |zur |ins |an die |an den |in die |in den |in das )((?:\\S*\\s)*)");
		Pattern zurZumNachIns = Pattern
				.compile("(?:(?: nach )|(?: zu dem )|(?: zu der )|(?: zum )|(?: zur )|(?: ins ))((?:\\S*\\s){0,5})");
	
		Pattern[] patterns = { vonNach, zurZumNachIns };

		Matcher matcher = null;
		for (int i = 0; i < patterns.length; i++) {
			matcher = patterns[i].matcher(input);
			if (matcher.find()) {
				foundGeoType = i;
				toRemove.add(matcher.group());
				break;
			}
		}
		if (foundGeoType != -1) {
			switch (foundGeoType) {
			case VON_NACH:
				// For " von bahnhof zum markt " group 1 is "bahnhof " and group 2 is "markt ";
				// with several connectors the greedy group 1 runs up to the last one.
				startQuery = matcher.group(1);
				query = matcher.group(2);
				break;
			case ZUM_ZUR_INS_NACH:
				// The connector needs a space before it and up to five following words are taken,
				// e.g. " zum hauptbahnhof " gives "hauptbahnhof ".
				query = matcher.group(1);
				break;
			}
		}
		return false;
	}

	/**
	 * Checks the raw, not lower-cased, data against place names in sorted order and caches the
	 * first one it contains; gn must already be loaded, which compareTo ensures.
	 */
	public String containsGeoName() {
		if (containedGeoName == null) {
			for (String s : gn) {
				if (data.contains(s)) {
					return (containedGeoName = s);
				}
			}
			return (containedGeoName = NO_GEONAME);
		}
		return containedGeoName;
	}

	/**
	 * Entries with a place name sort first, longer data first. Entries of equal length and entries
	 * without one keep the order they were added in.
	 */
	@Override
	public int compareTo(Tokenizer another) {
		// Loads the place names before containsGeoName iterates them. With both entries holding a
		// place name, data of 20 characters sorts before data of 12, since 12 - 20 is negative.
		gn = getGeoNames();


		if (this.containsGeoName().equals(NO_GEONAME)) {
			if (another.containsGeoName().equals(NO_GEONAME))
				return index - another.index;
			else
				return 1;
		}

		if (another.containsGeoName().equals(NO_GEONAME))
			return -1;

		if (another.data.length() != data.length())
			return another.data.length() - data.length();
		return index - another.index;

	}

	/**
	 * Reads one entry per line, kept exactly as written, with the platform default charset; a URL
	 * or I/O error is printed and yields an empty set, and try-with-resources closes the reader.
	 */
	private TreeSet<String> requestWords(String source){
		TreeSet<String> words = new TreeSet<String>();
		
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
					new URL(source).openStream()))) {

			String line = in.readLine();
			while (line != null) {
				words.add(line);
				line = in.readLine();
			}

		} catch (MalformedURLException e) {
			words = new TreeSet<String>();
			e.printStackTrace();
		} catch (IOException e) {
			words = new TreeSet<String>();
			e.printStackTrace();
		}
	return words;
	}
}
