// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, absent here:
// a line through points in a colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<>();
	/**
	 * Defaults to 0 here, unlike Google Maps' black.
	 */
	int color;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	@Override
	public String toString() {
		return points.toString();
	}
}
