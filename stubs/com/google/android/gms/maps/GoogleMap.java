// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, absent here:
// a map that keeps the polylines, markers and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	final List<PolylineOptions> polylines = new ArrayList<>();
	final List<MarkerOptions> markers = new ArrayList<>();
	CameraUpdate camera;

	public void clear() {
		polylines.clear();
		markers.clear();
	}

	/**
	 * Returns nothing here, unlike Google Maps' Polyline.
	 */
	public void addPolyline(PolylineOptions polyline) {
		polylines.add(polyline);
	}

	public void addMarker(MarkerOptions marker) {
		markers.add(marker);
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}
}
