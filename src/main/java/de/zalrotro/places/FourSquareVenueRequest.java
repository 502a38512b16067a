package de.zalrotro.places;

import android.os.AsyncTask;

import de.zalrotro.places.ui.FourSquarePOIFragment;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the venues from the URL given to execute and hands them as Points to the list fragment;
 * a failed or empty answer triggers its fallback (the no-results dialog).
 */
public class FourSquareVenueRequest extends AsyncTask<String, Void, Vector<Point>> {
	private FourSquarePOIFragment caller;
	private String iconUrl;
	private int width;

	/**
	 * @param iconUrl icon for every venue; null uses each venue's own category icon
	 * @param width screen width in pixels, the width the venue pictures are asked for
	 */
	public FourSquareVenueRequest(FourSquarePOIFragment caller, String iconUrl, int width) {
		this.caller = caller;
		this.iconUrl = iconUrl;
		this.width = width;
	}

	@Override
	protected Vector<Point> doInBackground(String... params) {
		try {
			String json = OSMNominationJSONQuery.read(params[0]);
			JSONArray venues = new JSONObject(json).getJSONArray("venues");
			Vector<Point> result = new Vector<Point>();
			for (int i = 0; i < venues.length(); i++) {
				JSONObject v = venues.getJSONObject(i);
				// name, location, lat and lng are required; one venue without them fails the
				// request and shows the fallback.
				JSONObject loc = v.getJSONObject("location");
				Point p = new Point();
				p.setFeatureName(v.getString("name"));
				p.setX_coord(loc.getDouble("lat"));
				p.setY_coord(loc.getDouble("lng"));
				double[] merc = Point.latLngToCoord(new double[] { p.getX_coord(), p.getY_coord() });
				// Truncated toward zero, e.g. 890555.9 m becomes 890555.
				p.setX((int) merc[0]);
				p.setY((int) merc[1]);
				// Missing address fields become empty strings and a missing distance becomes 0;
				// tel, web and icon stay null.
				p.setStreet(loc.optString("street"));
				p.setHousenmb(loc.optString("housenumber"));
				p.setZip(loc.optString("postalCode"));
				p.setCity(loc.optString("city"));
				p.setInitialDistance(loc.optInt("distance"));
				p.setTel(v.optString("phone", null));
				p.setWeb(v.optString("url", null));
				p.setIconUrl(iconUrl != null ? iconUrl : v.optString("categoryIcon", null));
				JSONArray photos = v.optJSONArray("photos");
				// Without photos the array is empty, never null.
				String[] images = new String[photos == null ? 0 : photos.length()];
				// Each picture URL is prefix + "width" + width + suffix, e.g. width 1080 gives
				// prefix + "width1080" + suffix.
				for (int j = 0; j < images.length; j++)
					images[j] = photos.getJSONObject(j).getString("prefix") + "width" + width
							+ photos.getJSONObject(j).getString("suffix");
				p.setImageUrls(images);
				result.add(p);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Vector<Point> result) {
		if (result != null && result.size() > 0)
			caller.setResults(result);
		else
			caller.triggerFallback();
	}
}
