package de.zalrotro.places;

import android.util.Log;

import de.ms.location.Utilities;
import de.zalrotro.sehrmobil.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the OSM search service for each query near a position and turns the JSON answer into Points
 * with latitude/longitude and address. The service URL is the string resource osmSearchURL.
 */
public class OSMNominationJSONQuery {
	private Vector<String> queries;
	private float lat;
	/**
	 * A float keeps about seven significant digits, e.g. 50.87551 degrees.
	 */
	private float lon;

	public OSMNominationJSONQuery(Vector<String> queries, float lat, float lon) {
		this.queries = queries;
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Returns the places of all queries; a query that fails adds nothing.
	 */
	public Vector<Point> getLocations() {
		Vector<Point> result = new Vector<Point>();
		for (String q : queries) {
			// Only IO and JSON errors are caught; any other exception, such as a null query entry,
			// ends the whole call.
			try {
				// osmSearchURL takes three format arguments in this order: the encoded query, lat
				// and lon.
				String url = Utilities.getContext().getString(R.string.osmSearchURL,
						URLEncoder.encode(q.trim(), "UTF-8"), lat, lon);
				Log.i("SehrMobil", "Requesting: " + url);
				JSONArray places = new JSONArray(read(url));
				for (int i = 0; i < places.length(); i++) {
					JSONObject place = places.getJSONObject(i);
					JSONObject address = place.optJSONObject("address");
					Point p = new Point();
					// A place without lat or lon ends this query, but places added before it stay;
					// numeric strings are accepted by getDouble.
					p.setX_coord(place.getDouble("lat"));
					p.setY_coord(place.getDouble("lon"));
					p.setFeatureName(place.optString("display_name"));
					if (address != null) {
						p.setStreet(address.optString("road"));
						p.setHousenmb(address.optString("house_number"));
						p.setZip(address.optString("postcode"));
						p.setCity(address.optString("city"));
						p.setC_part(address.optString("suburb"));
					}
					// x and y stay 0 here; only latitude and longitude are set.
					result.add(p);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads the whole UTF-8 answer of a GET on the URL.
	 */
	static String read(String url) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
		StringBuilder answer = new StringBuilder();
		// Line breaks are dropped, which JSON does not need outside strings.
		for (String line = in.readLine(); line != null; line = in.readLine())
			answer.append(line);
		in.close();
		return answer.toString();
	}
}
