// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, absent here:
// a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
	final double latitude;
	final double longitude;

	/**
	 * No latitude clamping or longitude wrapping here, unlike Google Maps.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "(" + latitude + "," + longitude + ")";
	}
}
