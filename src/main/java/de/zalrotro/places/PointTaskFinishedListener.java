package de.zalrotro.places;

/**
 * Called on the UI thread when a background task on a Point (e.g. reverseGeocode) is done.
 */
public interface PointTaskFinishedListener {
	/**
	 * x is the Point the task ran on, changed in place, not a copy.
	 */
	public void onTaskFinished(Point x);
}
