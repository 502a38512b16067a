/*
 * Callbacks for a finished parse result, a found point with a directed flag, and a found time.
 */
package de.zalrotro.places;

import java.util.Calendar;

public interface ParseListener {
    public void onParseComplete(ParseResult result);

	public void onPointFound(Point p, boolean directed);

	public void onTimeFound(Calendar time);
}
