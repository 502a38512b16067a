// Stand-in for the Location class of the public transport enabler library (de.schildbach.pte),
// which no Maven registry serves: just a point with latitude and longitude in microdegrees.
package de.schildbach.pte.dto;

public class Location {

	public final int lat;
	public final int lon;

	public Location(int lat, int lon) {
		this.lat = lat;
		this.lon = lon;
	}
}
