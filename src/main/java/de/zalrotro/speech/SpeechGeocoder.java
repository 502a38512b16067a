/*
 * Turns spoken place queries into points for a parent fragment, which both result callbacks cast
 * to SpeechFragment. getSMobilPlacesforQuery opens a non-cancelable progress dialog, stores the
 * queries and starts an InfowareGeocodeRequest with this object as listener; a non-null result
 * closes the dialog and goes to the fragment. triggerFallback steps through a small state: the
 * first call starts an OSM query over the stored queries, a call while that state is set gives up
 * and closes the dialog. checkLocals is a separate path through the platform Geocoder that
 * delivers its hits the same way or falls back. Because the callbacks and the fallback use dialog
 * and currentQueries, getSMobilPlacesforQuery must run before them.
 */
package de.zalrotro.speech;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import de.zalrotro.places.InfowareGeocodeRequest;
import de.zalrotro.places.OSMGeocodeRequest;
import de.zalrotro.places.OSMNominationJSONQuery;
import de.zalrotro.places.Point;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.SpeechFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class SpeechGeocoder implements POIRequestInterface {

	private Fragment parent;
	public static final int GEOCODE = 120120;
	private Geocoder gcoder;
	/**
	 * Holds the caller's own Vector, so the blank entries removed in getSMobilPlacesforQuery
	 * disappear from it too; triggerFallback reuses it for the OSM query.
	 */
	private Vector<String> currentQueries;
	private ProgressDialog dialog;
	private OSMNominationJSONQuery osmnq;
	
	private final String FALLBACK_OSM = "osm";
	private final String FALLBACK_GOOGLE = "google";
	private final String FALLBACK_NONE = "none";
	/**
	 * Fallback state, only ever set to one of the three constants above: none, then osm after the
	 * first failure, then back to none on success or on a second failure.
	 */
	private String fallback = FALLBACK_NONE;
	
	public SpeechGeocoder(Fragment parent){
		this.parent = parent;
		this.gcoder = new Geocoder(this.parent.getActivity());
	}
	
	public Vector<Point> checkLocalsGoogle(String cq){
		ArrayList <Address> resultsforcq = new ArrayList();
		try {
			resultsforcq = (ArrayList <Address>) this.gcoder.getFromLocationName(cq, 10);
		} catch (IOException e) {
			e.printStackTrace();		}
		Vector <Point> smresults = null;
		if(resultsforcq != null && resultsforcq.size() > 0){
			smresults = new Vector <Point> ();
			for(Address x : resultsforcq){
				Point temp = new Point();
				String addressforPoint = "";
				if(x.getMaxAddressLineIndex() > 1){
					addressforPoint = addressforPoint + x.getAddressLine(x.getMaxAddressLineIndex()-2) + ", ";
				}
				if(x.getMaxAddressLineIndex() > 0){
					addressforPoint = addressforPoint + x.getAddressLine(x.getMaxAddressLineIndex()-1) + ", ";
				}
				Log.i("SehrMobil Google Geocoded", addressforPoint);
				// Numeric feature names, such as a bare house number, are skipped, so the point's
				// feature name is not set.
				if(!SpeechGeocoder.isInteger(x.getFeatureName())){
					temp.setFeatureName(x.getFeatureName() + " (Google-Ergebnis)");
				}
				temp.setStreet(addressforPoint);
				smresults.add(temp);
			}
		}
		return smresults;
	}

	/**
	 * Opens the dialog first so the callbacks have one to dismiss; blank entries are dropped, and
	 * the rest become one request URL each, all sent in a single request.
	 */
	public void getSMobilPlacesforQuery(Vector <String> address){
		startDialog();
		
		currentQueries = address;
				
		Vector <String> toLoad = new Vector <String> ();
		for(Iterator <String> i = address.iterator(); i.hasNext();){
			String item = i.next();
			// Runs of two or more whitespace characters become a comma, so "hauptstr  5" turns
			// into "hauptstr,5".
			item = item.replaceAll("\\s{2,}", ",");
			// Only an empty string or a single space counts as blank; an entry of three spaces has
			// already become "," above and is still sent.
			if(!item.equals(" ") && !item.equals("")){
			// The query is encoded (spaces as %20) so it can be appended to the URL.
			toLoad.add(this.parent.getString(R.string.geocodeURL) + Uri.encode(item));
			} else {
				// Removing through the iterator also shrinks the caller's Vector, which
				// currentQueries shares.
				i.remove();
			}
		}
		// Passes this object as the listener for the request's results.
		InfowareGeocodeRequest clr = new InfowareGeocodeRequest(this, toLoad);
		clr.execute();
	}

	@Override
	public void onContentLoaded(final Vector <Point> result){
		// A null result is ignored and leaves the dialog open; resetting fallback lets the next
		// search start its fallback chain from the beginning.
		if(result != null){
			dialog.dismiss();
			((SpeechFragment) this.parent).onPointGeoCodeResultReceived(result);
			fallback = FALLBACK_NONE;
		}
	}

	@Override
	public void thirdPartyContentLoaded(final Vector<Point> results) {
		// checkLocals delivers its platform Geocoder hits here, handled the same way as
		// onContentLoaded.
		if (results != null) {
			dialog.dismiss();
			((SpeechFragment) this.parent).onPointGeoCodeResultReceived(results);
			fallback = FALLBACK_NONE;
		}

	}	
	
	
	@Override
	public void triggerFallback(){
		// Comparing with == works because fallback is only ever assigned the constant instances
		// declared above.
		if(this.fallback == FALLBACK_NONE){
			this.fallback = FALLBACK_OSM;
   		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.parent.getActivity());

			// Coordinates come from the default shared preferences and are 0 when never stored.
			this.osmnq = new OSMNominationJSONQuery(this.currentQueries, settings.getFloat("lat", 0), settings.getFloat("lon", 0));
			OSMGeocodeRequest olr = new OSMGeocodeRequest(this);
			olr.execute(osmnq);
		} else {
			// A failure after OSM was already tried ends the search: the state resets and the
			// dialog closes with no result for the fragment.
			if(this.fallback == FALLBACK_OSM){
				this.fallback = FALLBACK_NONE;
				this.dialog.dismiss();
			}
		}
		
	}
		
	
	/**
	 * Does nothing for a null or empty list. Hits from all queries are pooled, entries whose
	 * geocode() returns false are removed, and the rest are delivered; when none survive, the
	 * fallback starts instead.
	 */
	public void checkLocals(Vector <String> src){
		if(src != null && src.size() > 0){
			Vector <Point> results = new Vector <Point> ();
			for(String x : src){
				Vector <Point> queryTempResult = checkLocalsGoogle(x);
				if(queryTempResult != null){
					results.addAll(queryTempResult);
				}
			}
			if(results != null){
				for(Iterator <Point> i = results.iterator(); i.hasNext();){
					Point x = i.next();
					if(!x.geocode()){
						i.remove();
					}
				}
				if(results.size() > 0){
					this.thirdPartyContentLoaded(results);
				} else {
					this.triggerFallback();
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Returns true only when Integer.parseInt accepts the text; null, empty, non-numeric or
	 * out-of-range text such as "99999999999" gives false.
	 */
	public static boolean isInteger(String s) {
	    boolean isValidInteger = false;
	    try
	    {
	    	Integer.parseInt(s);
	    	isValidInteger = true;
	    }
	    catch (NumberFormatException ex)
	    {
	    	// e.g. if the string is empty or not a number
	    }

	    return isValidInteger;
	}
	
	/**
	 * Creates a new dialog on every call and makes it non-cancelable, so only the callbacks or the
	 * end of the fallback chain close it.
	 */
	private void startDialog(){
		dialog = new ProgressDialog(this.parent.getActivity());
		dialog.setMessage(this.parent.getString(R.string.geoloadingMessage));
		dialog.setCancelable(false);
		dialog.show();
	}
}
