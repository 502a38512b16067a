package de.zalrotro.places;

import java.util.Calendar;
import java.util.Vector;

/**
 * What the Tokenizer found in all spoken alternatives: transport modes, times, destination queries
 * and start queries. Repeated entries are kept once.
 */
public class ParseResult {
	private Vector<String> modes = new Vector<String>();
	private Vector<Calendar> times = new Vector<Calendar>();
	private Vector<String> query = new Vector<String>();
	private Vector<String> startQuery = new Vector<String>();

	public void addMode(String mode) {
		// contains uses equals, so "Bus" and "bus" are both kept.
		if (!modes.contains(mode))
			modes.add(mode);
	}

	public void addTime(Calendar time) {
		// Times are not de-duplicated. The order of adding is kept, so the first one added stays
		// the favourite.
		times.add(time);
	}

	public void addQuery(String q) {
		if (!query.contains(q))
			query.add(q);
	}

	public void addStartQuery(String q) {
		if (!startQuery.contains(q))
			startQuery.add(q);
	}

	public Vector<String> getQuery() {
		return query;
	}

	public Vector<String> getStartQuery() {
		return startQuery;
	}

	/**
	 * The time of the best alternative (the first one found), or null when none was spoken.
	 */
	public Calendar getFav_time() {
		return times.isEmpty() ? null : times.firstElement();
	}
}
