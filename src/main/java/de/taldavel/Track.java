/*
 * Holds one recorded trip: its time span, distance and mode, plus the first and last stored
 * locations in that span. Those two locations are looked up once, at construction. Speed is
 * derived from distance and span, and the full location list is queried anew on each call rather
 * than kept.
 */
package de.taldavel;

import de.ms.location.Utilities;
import de.ms.location.locationtools.UserLocation;

import java.sql.Date;
import java.util.List;

public class Track {
    private long startTime;
    private long endTime;
    private double kilometers;
    String mode;
    Date startDate;
    private UserLocation start, end;
    private Boolean isChecked;

    // Looks up the first and last recorded location of the track
    public Track(long startTime, long endTime, String mode, double kilometers) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.kilometers = kilometers;
        this.mode = mode;
        startDate = new Date(startTime);
        // A start time of zero skips the lookup, so such a track never has a start or end
        // location.
        if (startTime != 0) {
            // The window is widened by one millisecond on both sides so locations exactly at the
            // start and end times are included. Without locations start and end stay null.
            List<UserLocation> locs = Utilities.getDataAdapter().getAllHistoryLocs(startTime - 1, endTime + 1, false);
            if (!locs.isEmpty()) {
                this.start = locs.get(0);
                end = locs.get(locs.size() - 1);
            }
        } else {
            this.start = null;
            this.end = null;
        }
        this.isChecked = false;
    }

    /**
     * Changing the times later does not redo the location lookup or startDate, which keep the
     * values from construction.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getKilometers() {
        return kilometers;
    }

    public void setKilometers(double kilometers) {
        this.kilometers = kilometers;
    }

    /**
     * The span in milliseconds is turned into hours by dividing by 3600000. For example, 12 km
     * over 1800000 ms gives 12 / 0.5 = 24 km/h. Equal times divide by zero and yield Infinity, or
     * NaN for zero km.
     */
    public double getKilometersPerHour() {
        return this.kilometers / ((this.endTime - this.startTime) / 3600000.0);
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getMode() {
        return mode;
    }

    public List<UserLocation> getLocList() {
        // Unlike the constructor, this query uses the exact bounds without the one-millisecond
        // widening and passes true as the flag.
        return Utilities.openDBConnection().getAllHistoryLocs(startTime, endTime, true);
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public UserLocation getStart() {
        return start;
    }

    public UserLocation getEnd() {
        return end;
    }

    public boolean isChecked(){
        return isChecked;
    }

    public void setIsChecked(Boolean isChecked){
        this.isChecked = isChecked;
    }
}
