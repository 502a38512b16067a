// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, absent here:
// a marker image, here only its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
