package de.ms.location.locationtools;

import de.schildbach.pte.dto.Location;

/**
 * One recorded fix of the location history: where (microdegrees) and when (ms since 1970).
 */
public class UserLocation {

	private Location loc;
	/**
	 * ms since 1970, the same unit as the time column of the locations table.
	 */
	private long date;

	public UserLocation(Location loc, long date) {
		this.loc = loc;
		this.date = date;
	}

	public Location getLoc() {
		return loc;
	}

	public long getDate() {
		return date;
	}
}
