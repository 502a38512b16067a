package de.taldavel;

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
     * Mutates the given list in place and returns the same list. Lists of zero or one entry are
     * returned unchanged.
     */
    public static List<UserActivity> cleanActivityList(List<UserActivity> activities){
        if(activities.size() > 1) {
            int lastmode = activities.get(0).getMode();
            for (int i = 0; i < activities.size() - 1; i++) {
                // Modes 7 and 8 are rewritten to mode 2 before comparison, and the last entry is
                // never rewritten.
                if(activities.get(i).getMode() == 7 || activities.get(i).getMode() == 8){
                    activities.get(i).setMode(2);
                    lastmode = 2;
                }

                if(lastmode == 7 || lastmode == 8){
                    lastmode = 2;
                }


                // A single entry that differs from the modes on both sides takes the surrounding
                // mode, e.g. modes 3,1,3 become 3,3,3.
                if(activities.get(i).getMode() != lastmode && activities.get(i + 1).getMode() == lastmode){
                    activities.get(i).setMode(lastmode);
                } else if(activities.get(i).getMode() == activities.get(i + 1).getMode()){
                    lastmode = activities.get(i).getMode();
                }
            }
        }
        return activities;
    }

}
