// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services, absent here:
// told when the map of a MapFragment is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
