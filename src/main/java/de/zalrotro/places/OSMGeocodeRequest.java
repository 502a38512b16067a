/*
 * Runs an OSMNominationJSONQuery off the UI thread. Back on the UI thread it converts each
 * returned point with Point.latLngToCoord and truncates the results to int for setX and setY.
 * Non-empty results go to thirdPartyContentLoaded, while null or empty results trigger the
 * caller's fallback.
 */
package de.zalrotro.places;

import android.os.AsyncTask;

import de.zalrotro.speech.POIRequestInterface;

import java.util.Iterator;
import java.util.Vector;

public class OSMGeocodeRequest extends
	AsyncTask<OSMNominationJSONQuery, Integer, Vector<Point>> {
	
	private POIRequestInterface caller;
	
	public OSMGeocodeRequest(POIRequestInterface caller) {
		this.caller = caller;
	}
	
	@Override
	protected void onPostExecute(Vector<Point> data) {
		if (data!=null) {
			for (Iterator<Point> i = data.iterator(); i.hasNext();) {
				Point x = i.next();
				// convert the received data
				double[] mercCoords = Point
						.latLngToCoord(new double[] { x.getX_coord(),
								x.getY_coord() });
				double x_coord = mercCoords[0];
				double y_coord = mercCoords[1];
				x.setX((int) x_coord);
				x.setY((int) y_coord);
			}
			if (data.size() > 0) {
				caller.thirdPartyContentLoaded(data);
				return;	
			} 
		}
		
		caller.triggerFallback();
	}
	
	/*
	 * Query the locations in the background.
	 */
	@Override
	protected Vector<Point> doInBackground(OSMNominationJSONQuery... params) {	
		// Only the first query passed to execute is used.
		OSMNominationJSONQuery osmjq = params[0];
		return osmjq.getLocations();
	}

}
