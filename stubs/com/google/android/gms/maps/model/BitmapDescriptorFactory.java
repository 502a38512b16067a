// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, absent here:
// makes marker images of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_BLUE = 240.0f;
	public static final float HUE_YELLOW = 60.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
