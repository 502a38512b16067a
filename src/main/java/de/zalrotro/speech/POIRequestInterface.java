/*
 * Callbacks through which geocoding requests return found points or ask the receiver to start a
 * fallback.
 */
package de.zalrotro.speech;

import de.zalrotro.places.Point;

import java.util.Vector;

public interface POIRequestInterface {

	public void onContentLoaded(Vector<Point> content);
	public void thirdPartyContentLoaded(Vector<Point> content);
	public void triggerFallback();

}
