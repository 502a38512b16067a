package de.zalrotro.places;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import de.ms.location.Utilities;

import java.io.IOException;
import java.util.List;

/**
 * A place: web mercator coordinates (x/y), latitude/longitude, the address and, for venues, the
 * contact data, pictures and the distance at the time of the search.
 */
public class Point {

	/** Earth radius of the web mercator projection in metres. */
	private static final double RADIUS = 6378137.0;

	/**
	 * Web mercator metres truncated to int, set by setX/setY, by geocode or by the caller.
	 */
	public int x;
	public int y;
	/** Latitude. */
	private double x_coord;
	/** Longitude. */
	private double y_coord;

	private String zip = "";
	private String city = "";
	private String c_part = "";
	private String street = "";
	private String housenmb = "";
	private String featureName;

	private String tel;
	private String web;
	private String iconUrl;
	private String[] imageUrls;
	private int initialDistance;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Converts {lat, lng} in degrees to web mercator {x, y} in metres.
	 */
	public static double[] latLngToCoord(double[] latLng) {
		// Expects {lat, lng} in that order. Example: {0, 180} gives x ≈ 20037508 and y = 0.
		double x = Math.toRadians(latLng[1]) * RADIUS;
		// y grows steeply toward the poles, e.g. 60° latitude gives y ≈ 8399738.
		double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latLng[0]) / 2)) * RADIUS;
		return new double[] { x, y };
	}

	/**
	 * Looks up the coordinates of the address with the platform geocoder. Returns false when
	 * nothing was found.
	 */
	public boolean geocode() {
		try {
			// Uses the address line as query and blocks until the geocoder answers, so it belongs
			// off the UI thread.
			List<Address> found = new Geocoder(Utilities.getContext()).getFromLocationName(toString(), 1);
			if (found == null || found.isEmpty())
				return false;
			setX_coord(found.get(0).getLatitude());
			setY_coord(found.get(0).getLongitude());
			// x_coord is latitude and y_coord longitude, matching the order latLngToCoord expects.
			double[] merc = latLngToCoord(new double[] { x_coord, y_coord });
			x = (int) merc[0];
			y = (int) merc[1];
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fills the address from the coordinates on a background thread; if nothing comes back the
	 * address stays as it is. The listener is called on the UI thread.
	 */
	public void reverseGeocode(final PointTaskFinishedListener listener) {
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every exception is caught so that the listener is always called, also on
				// failure.
				try {
					List<Address> found = new Geocoder(Utilities.getContext()).getFromLocation(x_coord, y_coord, 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						// Street and house number are replaced together, so an old number never
						// stays with a new street.
						if (a.getThoroughfare() != null) {
							street = a.getThoroughfare();
							housenmb = a.getSubThoroughfare() == null ? "" : a.getSubThoroughfare();
						}
						if (a.getPostalCode() != null)
							zip = a.getPostalCode();
						if (a.getLocality() != null)
							city = a.getLocality();
						if (a.getSubLocality() != null)
							c_part = a.getSubLocality();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ui.post(new Runnable() {
					@Override
					public void run() {
						listener.onTaskFinished(Point.this);
					}
				});
			}
		}).start();
	}

	/**
	 * The address as one line, e.g. "Bahnhofstraße 1, 57072 Siegen - Mitte".
	 */
	@Override
	public String toString() {
		// zip, city, c_part, street and housenmb must not be null here; their defaults are empty
		// strings.
		String line = (street + " " + housenmb).trim();
		String place = (zip + " " + city).trim();
		// The comma only goes between two non-empty halves; with no street the line is e.g. "57072
		// Siegen".
		if (line.length() > 0 && place.length() > 0)
			line += ", ";
		line += place;
		// A suburb equal to the city is not repeated.
		if (c_part.length() > 0 && !c_part.equals(city))
			line += " - " + c_part;
		return line;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public double getX_coord() {
		return x_coord;
	}

	public void setX_coord(double x_coord) {
		this.x_coord = x_coord;
	}

	public double getY_coord() {
		return y_coord;
	}

	public void setY_coord(double y_coord) {
		this.y_coord = y_coord;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getC_part() {
		return c_part;
	}

	public void setC_part(String c_part) {
		this.c_part = c_part;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHousenmb() {
		return housenmb;
	}

	public void setHousenmb(String housenmb) {
		this.housenmb = housenmb;
	}

	/**
	 * The name of the place; without one, the address line.
	 */
	public String getFeatureName() {
		// Computed at each call, so it follows later changes to the address.
		return featureName == null ? toString() : featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String[] getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(String[] imageUrls) {
		this.imageUrls = imageUrls;
	}

	/** Distance in metres from the position the search was made at. */
	public int getInitialDistance() {
		// 0 when unknown; FourSquareVenueRequest stores 0 for a missing distance.
		return initialDistance;
	}

	public void setInitialDistance(int initialDistance) {
		this.initialDistance = initialDistance;
	}
}
