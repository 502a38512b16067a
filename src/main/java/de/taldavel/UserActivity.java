/*
 * Pairs a timestamp with a DetectedActivity type code and smooths a list of such pairs in place.
 * Walking and running merge into on foot, and single entries that depart from the current mode are
 * overwritten.
 */
package de.taldavel;

import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class UserActivity {

    private long timestamp;
    private int mode;

    public long getTimestamp(){
        return timestamp;
    }

    public int getMode(){
        return mode;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public UserActivity(long timestamp, int mode){
        this.timestamp = timestamp;
        this.mode = mode;

    }

    /**
     * Works in place and returns the same list; lists of zero or one entry come back untouched.
     * Example STILL, IN_VEHICLE, STILL: at index 1 the mode differs from lastmode STILL while the
     * next entry equals it, so index 1 becomes STILL.
     */
    public static List<UserActivity> cleanActivityList(List<UserActivity> activities){
        if(activities.size() > 1) {
            int lastmode = activities.get(0).getMode();
            for (int i = 0; i < activities.size() - 1; i++) {
                // Walking and running are rewritten to on foot before comparison, and the last entry
                // is never rewritten.
                if(activities.get(i).getMode() == DetectedActivity.WALKING || activities.get(i).getMode() == DetectedActivity.RUNNING){
                    activities.get(i).setMode(DetectedActivity.ON_FOOT);
                    lastmode = DetectedActivity.ON_FOOT;
                }

                if(lastmode == DetectedActivity.WALKING || lastmode == DetectedActivity.RUNNING){
                    lastmode = DetectedActivity.ON_FOOT;
                }


                if(activities.get(i).getMode() != lastmode && activities.get(i + 1).getMode() == lastmode){
                    activities.get(i).setMode(lastmode);
                } else if(activities.get(i).getMode() == activities.get(i + 1).getMode()){
                    // lastmode advances only when two neighbours agree, so a lone differing entry
                    // never becomes the reference.
                    lastmode = activities.get(i).getMode();
                }
            }
        }
        return activities;
    }

}
