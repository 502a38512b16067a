/*
 * Builds travel tracks from the stored location history, stores them in the local database and
 * mirrors them to a remote document store. getPaths cuts the history into legs of at least 50 m
 * and labels each leg with the majority of the detected activities in its time window. It then
 * asks compareToOtherTracks for the most common mode among earlier tracks with nearby end points,
 * and merges touching legs of the same mode. addTracksToDB saves these tracks and combines
 * same-mode neighbours less than five minutes apart; the two-argument form also uploads the saved
 * range. The editor operations (combine, split, edit, delete) first send a request to the server
 * and change the local database only in the success callback, then report back through the
 * EditorActivity.
 */
package de.taldavel;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.eldavik.android.EldaVik;
import com.eldavik.android.BaasDocument;
import com.eldavik.android.BaasHandler;
import com.eldavik.android.BaasResult;
import com.eldavik.android.BaasUser;
import com.eldavik.android.json.JsonObject;
import com.google.android.gms.location.DetectedActivity;

import de.ms.location.Utilities;
import de.ms.location.locationtools.UserLocation;
import de.schildbach.pte.dto.Location;
import de.zalrotro.sehrmobil.ui.innolab.EditorActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Managing Tracks and saving them in DB. Upload to server
 */

public class TrackManager {

    /**
     * Set by the login callback in loginToBB: true after a successful login and false after a
     * failed one.
     */
    private static boolean isLoggedIn = false;
    /**
     * Shared by combineTracks and deleteTrack: reset to false when a request starts and set to
     * true only in its success callback, so it holds the outcome of the most recent of these
     * requests to finish.
     */
    private static boolean isSuccess = false;

    /**
     * retrieves the paths of x days from the location history, assigns a mode to each and merges adjacent ones
     * @param days number of days to look back, including today
     * @return merged paths
     */
    private static ArrayList<Track> getPaths(int days) {
        // getTimezoneOffset() gives minutes and is negative east of UTC, so in UTC+1 this is -60 *
        // 60000 = -3,600,000 ms.
        long timezone = 60000 * (new Date().getTimezoneOffset());
        // Truncates the current time to the UTC midnight of the current UTC day, then applies the
        // offset. At noon in UTC+1 this moves the value one hour earlier, which is local midnight.
        long today = (new Date().getTime() / 86400000) * 86400000 + timezone;
        // Steps back whole days from today, so with days = 2 the window starts 86,400,000 ms
        // before today.
        long day = today - (86400000 * (days-1));
        // The time bounds are widened by 1 ms on each side, so points stamped exactly at either
        // midnight are still returned.
        List<UserLocation> locList = Utilities.openDBConnection().getAllHistoryLocs(day-1, today+1, false);

        // Daten raussortieren
        ArrayList<Track> paths = new ArrayList<>();
        // A leg needs two consecutive points, so with zero or one location no paths are produced
        // and the method returns an empty list.
        if (locList.size()>1 ) {
            for (int i=0;i<locList.size()-1;i++) {
                // Legs are always built between neighbouring entries in the order the query
                // returns them. The leg from point i ends at the time of point i+1, and that time
                // is also the start of the next leg, which is what the merge step below relies on.
                double kilometer = calculateKilometer(locList.get(i).getLoc().lat,locList.get(i).getLoc().lon,locList.get(i+1).getLoc().lat,locList.get(i+1).getLoc().lon);

                // Only moves of 0.05 km or more become a leg. Two fixes about 30 m apart yield
                // 0.03 and are skipped, and that gap in time is left out of every track.
                if(kilometer>=0.05) { //> 50 Meter
                    // "Auto" is only a provisional mode here. It stays in place when the activity
                    // vote below ends in a tie.
                    Track myPath = new Track(locList.get(i).getDate(), locList.get(i + 1).getDate(), "Auto", kilometer);


                    paths.add(myPath);
                }
            }
        }


        // calculate mode
        for(Track myPath : paths) {
            // Reads the activity records stored between the leg's start and end times. Each record
            // casts one vote for the leg's mode.
            List<UserActivity> myActis = Utilities.openDBConnection().getAllActivityLocs(myPath.getStartTime(), myPath.getEndTime(), false);
            if (myActis.size() > 0) {
                int car = 0;
                int on_foot = 0;
                int bike = 0;
                for (UserActivity myActivtiy : myActis) {
                    // RUNNING, WALKING and ON_FOOT all count as on foot. UNKNOWN and every other
                    // activity type, such as standing still, count as a car vote.
                    switch (myActivtiy.getMode()) {
                        case DetectedActivity.IN_VEHICLE:
                            car ++;
                            break;
                        case DetectedActivity.ON_BICYCLE:
                            bike ++;
                            break;
                        case DetectedActivity.ON_FOOT:
                            on_foot ++;
                            break;
                        case DetectedActivity.RUNNING:
                            on_foot ++;
                            break;
                        case DetectedActivity.WALKING:
                            on_foot ++;
                            break;
                        case DetectedActivity.UNKNOWN:
                            car ++;
                            break;
                        default:
                            car ++;
                    }
                }

                // A mode wins only with a strict majority over both others. With car = 2 and bike
                // = 2 no branch matches, so the leg keeps the "Auto" it was created with.
                if (car > on_foot && car > bike) {
                    myPath.setMode("Auto");
                }
                else if (bike > car && bike > on_foot) {
                    myPath.setMode("Fahrrad");
                }
                else if (on_foot > car && on_foot > bike) {
                    myPath.setMode("zu Fuß");
                }
            }
            else {
                // "None" marks a leg without any activity records. The merge step treats it as a
                // wildcard, and it ends up as "Auto" if it is not absorbed into a neighbour.
                myPath.setMode("None");
            }

            // This call can override the vote, including "None", with the mode that earlier tracks
            // near the same start or end points most often had. Legs already voted "zu Fuß" keep
            // their mode.
            myPath.setMode(compareToOtherTracks(myPath));


        }

        // Consecutive legs are folded into the last entry of this list. A leg joins when it starts
        // exactly where that entry ends and either has the same mode or is "None".
        ArrayList<Track> mergedPaths = new ArrayList<Track>();
        if (paths.size() > 1) {
            // The first leg goes into the list as the same object, so extending it also changes
            // that element of paths.
            mergedPaths.add(paths.get(0));
            for (int i = 1; i < paths.size(); i++) {
                long startTime = paths.get(i).getStartTime();
                String mode = paths.get(i).getMode();
                // Example: legs 0–60 s "Auto" and 60–120 s "None" merge into one track 0–120 s
                // with mode "Auto". A following 120–180 s "Fahrrad" leg starts a new track.
                if (mergedPaths.get(mergedPaths.size() - 1).getEndTime() == startTime && (mergedPaths.get(mergedPaths.size() - 1).getMode().equals(mode) || mode.equals("None"))) {
                    mergedPaths.get(mergedPaths.size() - 1).setEndTime(paths.get(i).getEndTime());
                    // The merged distance is measured again over all stored history points in the
                    // new time span. It is not the sum of the legs, because those sums left out
                    // moves under 50 m.
                    mergedPaths.get(mergedPaths.size() - 1).setKilometers(calculateKilometer(mergedPaths.get(mergedPaths.size() - 1).getStartTime() - 1, mergedPaths.get(mergedPaths.size() - 1).getEndTime() + 1));
                } else {
                    // A "None" leg that cannot join the previous track starts a new track as
                    // "Auto". Because only the new leg's mode is checked, a later "None" leg can
                    // still join it.
                    if (mode.equals("None")) {
                        mode = "Auto";
                    }
                    mergedPaths.add(new Track(paths.get(i).getStartTime(), paths.get(i).getEndTime(), mode, paths.get(i).getKilometers()));
                }
            }
        }
        else {
            // With zero or one leg there is nothing to merge, and the final pass still replaces a
            // lone "None".
            mergedPaths = paths;
        }

        // Guarantees that no returned track carries "None". This covers the first leg, which is
        // added before any replacement.
        for (Track myPath : mergedPaths) {
            if (myPath.getMode().equals("None")) {
                myPath.setMode("Auto");
            }
        }

        return mergedPaths;
    }



    /**
     * Returns the mode to use for a track. Walking tracks are kept as they are; otherwise the
     * result is the mode that stored tracks with a nearby start or end point most often have, or
     * the track's own mode when no stored track is near.
     */
    private static String compareToOtherTracks(Track path) {
        String result;

        // Walking tracks are never compared, so "zu Fuß" always survives this step.
        if (path.getMode().equals("zu Fuß")) {
            result = "zu Fuß";

        } else {
            // Compares against every stored track. The cost grows with the size of the track table
            // and is paid once per leg in getPaths.
            List<Track> oldTracks = Utilities.getDataAdapter().getAllTracks(false, false);

            result = path.getMode();

            Location start = path.getStart().getLoc();
            Location end = path.getEnd().getLoc();
            ArrayList<String> modes = new ArrayList<>();
            for (Track oldTrack : oldTracks) {
                if (oldTrack.getStart() == null) { // Track ohne Locations: kein Vergleich
                    continue;
                }
                Location startOld = oldTrack.getStart().getLoc();
                Location endOld = oldTrack.getEnd().getLoc();

                // A stored track matches when both coordinate differences are at most 300 in the
                // Location units. calculateKilometer treats these units as millionths of a degree,
                // so 300 is 0.0003°. Same-direction matches are tested first, and reversed matches
                // only when those fail.
                if ((Math.abs(start.lat - startOld.lat) <= 300 && Math.abs(start.lon - startOld.lon) <= 300)
                        || (Math.abs(end.lat - endOld.lat) <= 300 && Math.abs(end.lon - endOld.lon) <= 300)
                        ) {
                    // Each matching stored track adds its mode once, even when more than one of
                    // its end points are near.
                    modes.add(oldTrack.getMode());
                } else if ((Math.abs(start.lat - endOld.lat) <= 300 && Math.abs(start.lon - endOld.lon) <= 300)
                        || (Math.abs(end.lat - startOld.lat) <= 300 && Math.abs(end.lon - startOld.lon) <= 300)
                        ) {
                    modes.add(oldTrack.getMode());
                }
            }

            // The ten slots follow the order of the switch below and of the switch that maps the
            // winning index back to a mode name.
            int[] modesArray = new int[10];
            for (int i = 0; i < 10; i++) {
                modesArray[i] = 0;
            }

            for (String mode : modes) {
                // Modes outside these ten labels, for example "zu Fuß", are not counted, but they
                // still trigger the winner selection below.
                switch (mode) {
                    case "Auto":
                        modesArray[0]++;
                        break;
                    case "Auto mit 2 Pers.":
                        modesArray[1]++;
                        break;
                    case "Auto mit 3 Pers.":
                        modesArray[2]++;
                        break;
                    case "Auto mit 4 Pers.":
                        modesArray[3]++;
                        break;
                    case "Auto mit 5 Pers.":
                        modesArray[4]++;
                        break;
                    case "Zug":
                        modesArray[5]++;
                        break;
                    case "Bus":
                        modesArray[6]++;
                        break;
                    case "Taxi":
                        modesArray[7]++;
                        break;
                    case "Behindertenfahrdienst":
                        modesArray[8]++;
                        break;
                    case "Fahrrad":
                        modesArray[9]++;
                        break;
                }

                // The winner is recomputed after every counted mode, so the value left after the
                // last iteration is the overall most frequent label. The strict comparison makes
                // ties go to the lower index; equal counts for "Zug" and "Bus" give "Zug".
                int max = 0;
                int arrayLocation = 0;
                for (int i = 0; i < 10; i++) {
                    if (modesArray[i] > max) {
                        max = modesArray[i];
                        arrayLocation = i;
                    }
                }

                // When every matched mode was uncounted, max stays 0 and arrayLocation stays 0. A
                // single nearby "zu Fuß" track therefore turns the result into "Auto".
                switch (arrayLocation) {
                    case 0:
                        result = "Auto";
                        break;
                    case 1:
                        result = "Auto mit 2 Pers.";
                        break;
                    case 2:
                        result = "Auto mit 3 Pers.";
                        break;
                    case 3:
                        result = "Auto mit 4 Pers.";
                        break;
                    case 4:
                        result = "Auto mit 5 Pers.";
                        break;
                    case 5:
                        result = "Zug";
                        break;
                    case 6:
                        result = "Bus";
                        break;
                    case 7:
                        result = "Taxi";
                        break;
                    case 8:
                        result = "Behindertenfahrdienst";
                        break;
                    case 9:
                        result = "Fahrrad";
                        break;
                }

            }
        }

        // If no stored track matched, modes is empty, the loop never runs and the track's own mode
        // is returned unchanged.
        return result;
    }



    /**
     * retrieves the correct track of the day. Calls getPaths for it.
     * @return tracks
     */
    public static ArrayList<Track> getTracks(int minActperTrack, int daysBefore)  {
        // Delegates to getPaths, using daysBefore as the number of days to look back.
        return getPaths(daysBefore);
    }


    /**
     * adds the retrieved Tracks to the DB (Historydata).
     */
    public static boolean addTracksToDB(int minActsperTracks) {
        // Always covers two days: the window starts one day before today's midnight.
        ArrayList<Track> tracks = getTracks(minActsperTracks,2);


        // The tracks must be stored before the merge loop, because combineTracks looks up the
        // tracks to join by their start times in the database.
        for(Track trac : tracks) {
            Utilities.openDBConnection().save2TrackHistory(trac.getStartTime(), trac.getEndTime(), trac.getMode(), trac.getKilometers());
        }


        boolean result=false;

        // Returns true only when more than one track was produced, whether or not any pair was
        // combined.
        if(tracks.size()>1) {

            Track mrgTrack = tracks.get(0);
            for(int i=1; i<tracks.size(); i++) {

                //if modes and starttime to endtime of mrgTrack in danger-zone
                if(tracks.get(i).getMode().equals(mrgTrack.getMode()) && Math.abs(tracks.get(i).getStartTime()-mrgTrack.getEndTime())<=300*1000) {
                    Log.d("TrackMerger",tracks.get(i).getMode()+" "+mrgTrack.getMode()+" "+tracks.get(i).getStartTime()/100+" "+mrgTrack.getEndTime()/100);
                    // Example: "Auto" 10:00–10:20 and "Auto" 10:23–10:40 are 180,000 ms apart,
                    // within the 300,000 ms limit, so the database entries are replaced by one
                    // track 10:00–10:40. Math.abs also lets overlapping tracks qualify.
                    combineTracks(mrgTrack.getStartTime(),tracks.get(i).getStartTime());
                    mrgTrack = new Track(mrgTrack.getStartTime(), tracks.get(i).getEndTime(), mrgTrack.getMode(), 0.0);
                }
                else {
                    // The chain breaks on a mode change or a gap over five minutes; comparison
                    // continues from this track.
                    mrgTrack = tracks.get(i);
                }




            }
            result = true;
        }

        return result;

    }
    /**
     * Same saving and merging as the one-argument version over a chosen number of days. It then
     * uploads the affected time range when a user name is stored.
     */
    public static void addTracksToDB(int minActsperTracks, int days) {
        ArrayList<Track> tracks = getTracks(minActsperTracks, days);


        for (Track trac : tracks) {
            Utilities.openDBConnection().save2TrackHistory(trac.getStartTime(), trac.getEndTime(), trac.getMode(), trac.getKilometers());
        }


        // Same merge rule as above, five minutes and equal mode, applied in list order.
        if (tracks.size() > 1) {

            Track mrgTrack = tracks.get(0);
            for (int i = 1; i < tracks.size(); i++) {

                //if modes and starttime to endtime of mrgTrack in danger-zone
                if (tracks.get(i).getMode().equals(mrgTrack.getMode()) && Math.abs(tracks.get(i).getStartTime() - mrgTrack.getEndTime()) <= 300 * 1000) {
                    Log.d("TrackMerger", tracks.get(i).getMode() + " " + mrgTrack.getMode() + " " + tracks.get(i).getStartTime() / 100 + " " + mrgTrack.getEndTime() / 100);
                    combineTracks(mrgTrack.getStartTime(), tracks.get(i).getStartTime());
                    mrgTrack = new Track(mrgTrack.getStartTime(), tracks.get(i).getEndTime(), mrgTrack.getMode(), 0.0);
                } else {
                    mrgTrack = tracks.get(i);
                }


            }
        }


        //Upload the Paths
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Utilities.getContext());
        // The upload only runs when the "sm_username" preference is set; a null value skips it.
        String email = sp.getString("sm_username", null);
        if (email!=null && !tracks.isEmpty()){
            // The window runs from the first track's start to the last track's end. The list is in
            // time order, so this covers all tracks just saved.
            Long starttime = tracks.get(0).getStartTime();
            Long endtime = tracks.get(tracks.size()-1).getEndTime();

            // uploadTracks reads the database rather than this list, so merged tracks are uploaded
            // instead of their parts.
            uploadTracks(starttime-1,endtime+1,email);
        }


    }

    /**
     * Returns the date of the first history entry that the query yields from time 0 up to the
     * given time, or the given time unchanged when the history holds no such entry.
     */
    public static long getCorrectTimestamp(long time) {
        // The final argument is true here, while getPaths passes false. The order of the result
        // therefore depends on that flag of the query.
        List<UserLocation> locList = Utilities.openDBConnection().getAllHistoryLocs(0, time+1, true);

        if(locList.size()>0) {
            return locList.get(0).getDate();
        }
        else {
            return time;
        }
    }

    /**
     * Measures a time span by summing the great-circle distances between each pair of consecutive
     * stored locations in it. Fewer than two locations give 0.0.
     */
    public static double calculateKilometer(long startTime, long endTime) {

        double erdradius = 6367.4445;
        double distance=0;

        // Both bounds are widened by 1 ms, which is why callers pass exact track start and end
        // times.
        List<UserLocation> locList = Utilities.openDBConnection().getAllHistoryLocs(startTime - 1, endTime + 1, true);

        int startcount=0;
        // startcount always holds the index of loc, so loc2 is its successor. The size check skips
        // the last element, which has no successor.
        for (UserLocation loc : locList) {

            if (locList.size()>startcount+1) {
                UserLocation loc2 = locList.get(startcount + 1);
                //First Calculate RadisMethod. Tranform Coords to Radus-Coords
                double bowlatC1 = loc.getLoc().lat * Math.PI / 180 / 1000000;
                // The stored coordinates are taken as millionths of a degree and converted to
                // radians, so 52,500,000 becomes 52.5° or about 0.9163 rad.
                double bowlatC2 = loc2.getLoc().lat * Math.PI / 180 / 1000000;

                double bowlonC1 = loc.getLoc().lon * Math.PI / 180 / 1000000;
                double bowlonC2 = loc2.getLoc().lon * Math.PI / 180 / 1000000;

                Log.d("Bogenmaß", ""+bowlatC1+","+bowlatC2+","+bowlonC1+","+bowlonC2);

                // Spherical law of cosines on a sphere of radius 6367.4445 km. The Math.min(1, …)
                // cap keeps rounding above 1 from making acos return NaN.
                double toAddDist = Math.acos(Math.min(1, (Math.sin(bowlatC1) * Math.sin(bowlatC2))
                        + (Math.cos(bowlatC1) * Math.cos(bowlatC2) * Math.cos((bowlonC2) - (bowlonC1))))) * erdradius;

                Log.d("CalcDistance", "" + startTime + " " + endTime + " " + toAddDist);
                startcount++;
                // Identical points are forced to exactly 0, so rounding residue from acos near 1
                // is not added to the sum.
                if(bowlatC1==bowlatC2 && bowlonC1==bowlonC2){
                    toAddDist=0;
                }
                Log.d("AddDist", "OldDistance: " + distance + ";ToAddDistance: " + toAddDist);
                distance+=Math.abs(toAddDist);
            }
        }



        // Truncates, not rounds, to two decimals: 1.2399 km becomes 1.23 km.
        distance=Math.floor(distance*100)/100;

        Log.d("AddDist", "DefDistance: "+distance);
        return distance;
    }

    /**
     * Same formula and truncation as above for one pair of coordinates in millionths of a degree.
     * Example: a latitude difference of 1,000 on equal longitude is 0.001° ≈ 0.1111 km, returned
     * as 0.11.
     */
    public static double calculateKilometer(double lat1, double lon1, double lat2, double lon2) {

        double erdradius = 6367.4445;
        double distance = 0;


        //First Calculate RadisMethod. Tranform Coords to Radus-Coords
        double bowlatC1 = lat1 * Math.PI / 180 / 1000000;
        double bowlatC2 = lat2 * Math.PI / 180 / 1000000;

        double bowlonC1 = lon1 * Math.PI / 180 / 1000000;
        double bowlonC2 = lon2 * Math.PI / 180 / 1000000;

        Log.d("Bogenmaß", "" + bowlatC1 + "," + bowlatC2 + "," + bowlonC1 + "," + bowlonC2);

        double toAddDist = Math.acos(Math.min(1, (Math.sin(bowlatC1) * Math.sin(bowlatC2))
                + (Math.cos(bowlatC1) * Math.cos(bowlatC2) * Math.cos((bowlonC2) - (bowlonC1))))) * erdradius;

        if (bowlatC1 == bowlatC2 && bowlonC1 == bowlonC2) {
            toAddDist = 0;
        }
        Log.d("AddDist", "OldDistance: " + distance + ";ToAddDistance: " + toAddDist);
        distance += Math.abs(toAddDist);



        distance=Math.floor(distance*100)/100;

        Log.d("AddDist", "DefDistance: "+distance);
        return distance;
    }

    /**
     * upload tracks to Server
     */

    public static void uploadTracks(long starttime, long endtime, String email) {
        // The email is normalised before use as a key: all spaces are removed and it is
        // lower-cased, so "AB C" becomes "abc". Every server call in this class does the same.
        email = email.replace(" ","");
        email = email.toLowerCase();


        // All stored tracks are loaded and then filtered by time, so tracks uploaded before within
        // the window are sent again.
        ArrayList<Track> tracks = Utilities.openDBConnection().getAllTracks(false, false);

        for(Track myTrack : tracks) {
            // A track is sent only when it lies entirely inside the window; the end bound gets one
            // extra millisecond.
            if(myTrack.getStartTime()>=starttime && myTrack.getEndTime()<=(endtime+1)) {
                BaasDocument doc = new BaasDocument("tracks");
                // Each category starts at 0.0 and total carries the distance. The switch below
                // then overwrites exactly one category with the same distance.
                doc.putLong("starttime", myTrack.getStartTime())
                        .putLong("endtime", myTrack.getEndTime())
                        .putString("email", email)
                        .putDouble("car",0.0)
                        .putDouble("car_sharing2", 0.0)
                        .putDouble("car_sharing3", 0.0)
                        .putDouble("car_sharing4", 0.0)
                        .putDouble("car_sharing5", 0.0)
                        .putDouble("train", 0.0)
                        .putDouble("bus", 0.0)
                        .putDouble("taxi", 0.0)
                        .putDouble("handicapped", 0.0)
                        .putDouble("on_foot", 0.0)
                        .putDouble("bike", 0.0)
                        .putDouble("total", myTrack.getKilometers());

                // Any mode not listed, such as an unexpected label, is booked as car.
                switch(myTrack.getMode()) {
                    case "Auto": doc.putDouble("car", myTrack.getKilometers()); break;
                    case "Auto mit 2 Pers.": doc.putDouble("car_sharing2", myTrack.getKilometers()); break;
                    case "Auto mit 3 Pers.": doc.putDouble("car_sharing3", myTrack.getKilometers()); break;
                    case "Auto mit 4 Pers.": doc.putDouble("car_sharing4", myTrack.getKilometers()); break;
                    case "Auto mit 5 Pers.": doc.putDouble("car_sharing5", myTrack.getKilometers()); break;
                    case "Zug": doc.putDouble("train", myTrack.getKilometers()); break;
                    case "Bus": doc.putDouble("bus", myTrack.getKilometers()); break;
                    case "Taxi": doc.putDouble("taxi", myTrack.getKilometers()); break;
                    case "Behindertenfahrdienst": doc.putDouble("handicapped", myTrack.getKilometers()); break;
                    case "zu Fuß": doc.putDouble("on_foot", myTrack.getKilometers()); break;
                    case "Fahrrad": doc.putDouble("bike", myTrack.getKilometers()); break;
                    default: doc.putDouble("car", myTrack.getKilometers()); break;
                }

                // The save runs asynchronously; the loop does not wait, so documents are saved in
                // no guaranteed order and failures are only logged.
                doc.save(new BaasHandler<BaasDocument>() {


                    @Override
                    public void handle(BaasResult<BaasDocument> res) {
                        if (res.isSuccess()) {
                            //document saved
                            Log.d("LOG", "Saved: " + res.value());
                        } else {
                            //something wrong happened
                            Log.d("LOG", "NotSaved: " + res.toString());
                        }
                    }
                });

            }
        }

    }

    /**
     * upload tracks to Server, reporting the result to the editor
     */
    public static void uploadTracks(long starttime, long endtime, String email, final EditorActivity e) {
        // Same upload as the three-argument version, but each result is reported to the editor.
        Toast.makeText(Utilities.getContext(),"Neue Fahrt...",Toast.LENGTH_SHORT).show();

        email = email.replace(" ", "");
        email = email.toLowerCase();


        ArrayList<Track> tracks = Utilities.openDBConnection().getAllTracks(false, false);

        for (Track myTrack : tracks) {
            // Same window rule: start at or after starttime, end at or before endtime + 1.
            if (myTrack.getStartTime() >= starttime && myTrack.getEndTime() <= (endtime + 1)) {
                BaasDocument doc = new BaasDocument("tracks");
                doc.putLong("starttime", myTrack.getStartTime())
                        .putLong("endtime", myTrack.getEndTime())
                        .putString("email", email)
                        .putDouble("car", 0.0)
                        .putDouble("car_sharing2", 0.0)
                        .putDouble("car_sharing3", 0.0)
                        .putDouble("car_sharing4", 0.0)
                        .putDouble("car_sharing5", 0.0)
                        .putDouble("train", 0.0)
                        .putDouble("bus", 0.0)
                        .putDouble("taxi", 0.0)
                        .putDouble("handicapped", 0.0)
                        .putDouble("on_foot", 0.0)
                        .putDouble("bike", 0.0)
                        .putDouble("total", myTrack.getKilometers());

                switch (myTrack.getMode()) {
                    case "Auto":
                        doc.putDouble("car", myTrack.getKilometers());
                        break;
                    case "Auto mit 2 Pers.":
                        doc.putDouble("car_sharing2", myTrack.getKilometers());
                        break;
                    case "Auto mit 3 Pers.":
                        doc.putDouble("car_sharing3", myTrack.getKilometers());
                        break;
                    case "Auto mit 4 Pers.":
                        doc.putDouble("car_sharing4", myTrack.getKilometers());
                        break;
                    case "Auto mit 5 Pers.":
                        doc.putDouble("car_sharing5", myTrack.getKilometers());
                        break;
                    case "Zug":
                        doc.putDouble("train", myTrack.getKilometers());
                        break;
                    case "Bus":
                        doc.putDouble("bus", myTrack.getKilometers());
                        break;
                    case "Taxi":
                        doc.putDouble("taxi", myTrack.getKilometers());
                        break;
                    case "Behindertenfahrdienst":
                        doc.putDouble("handicapped", myTrack.getKilometers());
                        break;
                    case "zu Fuß":
                        doc.putDouble("on_foot", myTrack.getKilometers());
                        break;
                    case "Fahrrad":
                        doc.putDouble("bike", myTrack.getKilometers());
                        break;
                    default:
                        doc.putDouble("car", myTrack.getKilometers());
                        break;
                }

                // The callback runs once per document, so the editor may be refreshed or told
                // about a failure several times for one call.
                doc.save(new BaasHandler<BaasDocument>() {


                    @Override
                    public void handle(BaasResult<BaasDocument> res) {
                        if (res.isSuccess()) {
                            //document saved
                            Log.d("LOG", "Saved: " + res.value());
                            // A successful save tells the editor to reload its list.
                            e.actualizeItems();
                        } else {
                            //something wrong happened
                            Log.d("LOG", "NotSaved: " + res.toString());
                            // Every failed save is reported through noLogin, whatever the cause.
                            e.noLogin();
                        }
                    }
                });

            }
        }
    }
    /**
     * combine Tracks
     */
    public static void combineTracks(long startTimeFirst, long startTimeSec, String email, final EditorActivity e) {
        // Combines two stored tracks on the server and, only if the server accepts, replaces them
        // locally with one track from the earlier start to the later end.
        Toast.makeText(Utilities.getContext(),"Verbinden...",Toast.LENGTH_SHORT).show();

        // Cleared before the request so that a true value afterwards can only come from this
        // call's success callback.
        isSuccess = false;

        List<Track> tracks = Utilities.getDataAdapter().getAllTracks(false, false);

        Track firstTrack;
        Track secondTrack;

        firstTrack = null;
        secondTrack = null;

        final Track combinedTrack = new Track(0,0,"Auto",0.0);


        // Both tracks are found by exact start time. If several stored tracks share a start time,
        // the last one in the list is used.
        for (Track myTrack : tracks) {
            if(myTrack.getStartTime()==startTimeFirst) {
                firstTrack = myTrack;
            }
            if(myTrack.getStartTime()==startTimeSec) {
                secondTrack = myTrack;
            }
        }

        // The combined track runs from the earlier start to the end of the later-starting track,
        // and takes the mode of the later-starting one. Passing the start times in either order
        // gives the same result.
        if(firstTrack.getStartTime()>secondTrack.getStartTime()) {
            combinedTrack.setStartTime(secondTrack.getStartTime());
            combinedTrack.setEndTime(firstTrack.getEndTime());

            combinedTrack.setKilometers(calculateKilometer(secondTrack.getStartTime(),firstTrack.getEndTime()));
            combinedTrack.setMode(firstTrack.getMode());
        }
        else {
            combinedTrack.setStartTime(firstTrack.getStartTime());
            combinedTrack.setEndTime(secondTrack.getEndTime());
            combinedTrack.setKilometers(calculateKilometer(firstTrack.getStartTime(),secondTrack.getEndTime()));
            combinedTrack.setMode(secondTrack.getMode());
        }

        // Maps the label used on the device to the key used in the server request; unlisted labels
        // become "car". The same table appears in every server call below.
        String mode = "";
        switch (combinedTrack.getMode()) {
            case "Auto": mode="car"; break;
            case "Auto mit 2 Pers.": mode="car_sharing2"; break;
            case "Auto mit 3 Pers.": mode="car_sharing3"; break;
            case "Auto mit 4 Pers.": mode="car_sharing4"; break;
            case "Auto mit 5 Pers.": mode="car_sharing5"; break;
            case "Zug": mode="train"; break;
            case "Bus": mode="bus"; break;
            case "Taxi": mode="taxi"; break;
            case "Behindertenfahrdienst": mode="handicapped"; break;
            case "zu Fuß": mode="on_foot"; break;
            case "Fahrrad": mode="bike"; break;
            default: mode="car"; break;
        }

        email = email.replace(" ", "");
        email = email.toLowerCase();

        // Final copies let the asynchronous callback delete the two original tracks.
        final Track ffirstTrack = firstTrack;
        final Track fsecondTrack = secondTrack;

        EldaVik box = EldaVik.getDefault();
        // The server gets both original start times and the new span, mode key and distance,
        // recomputed from the location history.
        JsonObject object = new JsonObject()
                .put("email", email)
                .put("starttime", startTimeFirst)
                .put("starttime2", startTimeSec)
                .put("newStarttime",combinedTrack.getStartTime())
                .put("newEndtime", combinedTrack.getEndTime())
                .put("mode", mode)
                .put("kilometer", combinedTrack.getKilometers());

        // The local database is changed only inside the success callback, so a failed request
        // leaves the local tracks as they were.
        box.rest(2, "plugin/logbook.combine",
                object, true, new BaasHandler<JsonObject>() {

                    @Override
                    public void handle(BaasResult<JsonObject> result) {
                        if (result.isSuccess()) {
                            //user is logged in
                            Log.d("LOG", "The user is currently logged in: " + result.value());
                            isSuccess = true;
                            // The combined track is stored before the two originals are deleted.
                            Utilities.getDataAdapter().save2TrackHistory(combinedTrack.getStartTime(), combinedTrack.getEndTime(), combinedTrack.getMode(), combinedTrack.getKilometers());
                            Utilities.getDataAdapter().deleteTrack(ffirstTrack.getStartTime(), ffirstTrack.getEndTime());
                            Utilities.getDataAdapter().deleteTrack(fsecondTrack.getStartTime(), fsecondTrack.getEndTime());
                            e.actualizeItems();
                        } else {
                            //something wrong happened
                            e.noSuccess("Verbinden");
                        }
                    }
                }
        );
    }


    /**
     * combine Tracks locally, without a server call
     */
    public static void combineTracks(long startTimeFirst, long startTimeSec) {


        // Local counterpart of the combine above, with the same lookup and ordering rules but no
        // server request. addTracksToDB uses it while merging.
        List<Track> tracks = Utilities.getDataAdapter().getAllTracks(false, false);
        Track firstTrack;
        Track secondTrack;

        firstTrack = null;
        secondTrack = null;

        Track combinedTrack = new Track(0,0,"Auto",0.0);


        for (Track myTrack : tracks) {
            if(myTrack.getStartTime()==startTimeFirst) {
                firstTrack = myTrack;
            }
            if(myTrack.getStartTime()==startTimeSec) {
                secondTrack = myTrack;
            }
        }

        // Example: tracks at 10:23–10:40 and 10:00–10:20 in that argument order give 10:00–10:40
        // with the mode of the 10:23 track.
        if(firstTrack.getStartTime()>secondTrack.getStartTime()) {
            combinedTrack.setStartTime(secondTrack.getStartTime());
            combinedTrack.setEndTime(firstTrack.getEndTime());

            combinedTrack.setKilometers(calculateKilometer(secondTrack.getStartTime(),firstTrack.getEndTime()));
            combinedTrack.setMode(firstTrack.getMode());
        }
        else {
            combinedTrack.setStartTime(firstTrack.getStartTime());
            combinedTrack.setEndTime(secondTrack.getEndTime());
            combinedTrack.setKilometers(calculateKilometer(firstTrack.getStartTime(),secondTrack.getEndTime()));
            combinedTrack.setMode(secondTrack.getMode());
        }

        // Saved before the deletes, as in the server version.
        Utilities.getDataAdapter().save2TrackHistory(combinedTrack.getStartTime(), combinedTrack.getEndTime(), combinedTrack.getMode(), combinedTrack.getKilometers());
        Utilities.getDataAdapter().deleteTrack(firstTrack.getStartTime(), firstTrack.getEndTime());
        Utilities.getDataAdapter().deleteTrack(secondTrack.getStartTime(), secondTrack.getEndTime());

    }


    /**
     * split Track
     */
    public static void splitTrack(long starttime, long endtime, long splittime, String email, final EditorActivity e) {
        Toast.makeText(Utilities.getContext(),"Trennen...",Toast.LENGTH_SHORT).show();

        // The track to split is the last stored one whose start equals starttime.
        List<Track> tracks = Utilities.getDataAdapter().getAllTracks(false, false);


        Track t = null;
        for (Track myTrack : tracks) {
            if(myTrack.getStartTime()==starttime) {
                t=myTrack;
            }
        }

        // Both halves keep the original mode and get their own distance from the history. Example:
        // splitting 10:00–11:00 at 10:30 gives 10:00–10:30 and 10:30–11:00, both sharing the split
        // time.
        final Track firstTrack = new Track(starttime, splittime, t.getMode(), calculateKilometer(starttime,splittime));
        final Track secondTrack = new Track(splittime,endtime, t.getMode(), calculateKilometer(splittime,endtime));

        String mode = "";
        switch (t.getMode()) {
            case "Auto": mode="car"; break;
            case "Auto mit 2 Pers.": mode="car_sharing2"; break;
            case "Auto mit 3 Pers.": mode="car_sharing3"; break;
            case "Auto mit 4 Pers.": mode="car_sharing4"; break;
            case "Auto mit 5 Pers.": mode="car_sharing5"; break;
            case "Zug": mode="train"; break;
            case "Bus": mode="bus"; break;
            case "Taxi": mode="taxi"; break;
            case "Behindertenfahrdienst": mode="handicapped"; break;
            case "zu Fuß": mode="on_foot"; break;
            case "Fahrrad": mode="bike"; break;
            default: mode="car"; break;
        }

        email = email.replace(" ", "");
        email = email.toLowerCase();

        EldaVik box = EldaVik.getDefault();
        // The server gets the original start time and both new spans with their own distances, but
        // a single mode key.
        JsonObject object = new JsonObject()
                .put("email", email)
                .put("starttime", starttime)
                .put("newStarttime", firstTrack.getStartTime())
                .put("newEndtime", firstTrack.getEndTime())
                .put("newStarttime2", secondTrack.getStartTime())
                .put("newEndtime2", secondTrack.getEndTime())
                .put("mode", mode)
                .put("kilometer", firstTrack.getKilometers())
                .put("kilometer2", secondTrack.getKilometers());

        // As with combining, the local change waits for the server's success.
        box.rest(2, "plugin/logbook.split",
                object, true, new BaasHandler<JsonObject>() {

                    @Override
                    public void handle(BaasResult<JsonObject> result) {
                        if (result.isSuccess()) {
                            //user is logged in
                            Log.d("LOG", "The user is currently logged in: " + result.value());
                            // Both halves are stored before the original is deleted by its start
                            // and end time.
                            Utilities.getDataAdapter().save2TrackHistory(firstTrack.getStartTime(), firstTrack.getEndTime(), firstTrack.getMode(), firstTrack.getKilometers());
                            Utilities.getDataAdapter().save2TrackHistory(secondTrack.getStartTime(), secondTrack.getEndTime(), secondTrack.getMode(), secondTrack.getKilometers());
                            Utilities.getDataAdapter().deleteTrack(starttime, endtime);
                            e.actualizeItems();
                        } else {
                            //something wrong happened
                            e.noSuccess("Trennen");
                        }
                    }
                }
        );
    }


    /**
     * add Track
     */
    public static void addTrack(long starttime, long endtime) {
        // Tracks added by hand always start as "Auto", with the distance measured from the history
        // in that span.
        Utilities.getDataAdapter().save2TrackHistory(starttime, endtime, "Auto", calculateKilometer(starttime,endtime));
    }

    /**
     * update track times
     */
    public static void updateTrackTime(long starttime, long endtime,  long oldstarttime, long oldendtime, String email, final EditorActivity e) {
        Toast.makeText(Utilities.getContext(),"Ändern...",Toast.LENGTH_SHORT).show();

        List<Track> tracks = Utilities.getDataAdapter().getAllTracks(false, false);


        // The track to edit is found by its previous start time.
        Track sTrack = null;
        for (Track myTrack : tracks) {
            if(myTrack.getStartTime()==oldstarttime) {
                sTrack = myTrack;
            }
        }

        // If no stored track starts at oldstarttime, no request is sent and the editor gets no
        // callback.
        if(sTrack!=null) {


            String mode = "";
            switch (sTrack.getMode()) {
                case "Auto":
                    mode = "car";
                    break;
                case "Auto mit 2 Pers.":
                    mode = "car_sharing2";
                    break;
                case "Auto mit 3 Pers.":
                    mode = "car_sharing3";
                    break;
                case "Auto mit 4 Pers.":
                    mode = "car_sharing4";
                    break;
                case "Auto mit 5 Pers.":
                    mode = "car_sharing5";
                    break;
                case "Zug":
                    mode = "train";
                    break;
                case "Bus":
                    mode = "bus";
                    break;
                case "Taxi":
                    mode = "taxi";
                    break;
                case "Behindertenfahrdienst":
                    mode = "handicapped";
                    break;
                case "zu Fuß":
                    mode = "on_foot";
                    break;
                case "Fahrrad":
                    mode = "bike";
                    break;
                default:
                    mode = "car";
                    break;
            }

            email = email.replace(" ", "");
            email = email.toLowerCase();

            EldaVik box = EldaVik.getDefault();
            // The distance for the new time span is measured here for the request and measured
            // again in the callback. Both readings come from the same history query.
            JsonObject object = new JsonObject()
                    .put("email", email)
                    .put("starttime", oldstarttime)
                    .put("newStarttime", starttime)
                    .put("newEndtime", endtime)
                    .put("mode", mode)
                    .put("kilometer", calculateKilometer(starttime, endtime));

            box.rest(2, "plugin/logbook.edit",
                    object, true, new BaasHandler<JsonObject>() {

                        @Override
                        public void handle(BaasResult<JsonObject> result) {
                            if (result.isSuccess()) {
                                //user is logged in
                                Log.d("LOG", "The user is currently logged in: " + result.value());
                                // The stored record is located by its old start and end times and
                                // given the new times and distance.
                                Utilities.getDataAdapter().updateTrack(starttime, endtime, oldstarttime, oldendtime, calculateKilometer(starttime, endtime));
                                e.actualizeItems();
                            } else {
                                //something wrong happened
                                e.noSuccess("Ändern");
                            }
                        }
                    }
            );
        }
    }

    /**
     * update track mode
     */
    public static void updateTrackMode(final long startTimeUncon, final long endTimeUncon, final String newMode, String email, final EditorActivity e) {
        // Changes only the mode: the server request keeps the start and end times, and the
        // distance is recomputed over the same span.
        Toast.makeText(Utilities.getContext(),"Ändern...",Toast.LENGTH_SHORT).show();

        String mode = "";
        // An unknown newMode is sent to the server as "car", while the local database stores
        // newMode exactly as given.
        switch (newMode) {
            case "Auto": mode="car"; break;
            case "Auto mit 2 Pers.": mode="car_sharing2"; break;
            case "Auto mit 3 Pers.": mode="car_sharing3"; break;
            case "Auto mit 4 Pers.": mode="car_sharing4"; break;
            case "Auto mit 5 Pers.": mode="car_sharing5"; break;
            case "Zug": mode="train"; break;
            case "Bus": mode="bus"; break;
            case "Taxi": mode="taxi"; break;
            case "Behindertenfahrdienst": mode="handicapped"; break;
            case "zu Fuß": mode="on_foot"; break;
            case "Fahrrad": mode="bike"; break;
            default: mode="car"; break;
        }

        email = email.replace(" ", "");
        email = email.toLowerCase();

        EldaVik box = EldaVik.getDefault();
        // The start time is sent both as the key to find the track and as its unchanged new start,
        // because the same edit request also serves time changes.
        JsonObject object = new JsonObject()
                .put("email", email)
                .put("starttime", startTimeUncon)
                .put("newStarttime", startTimeUncon)
                .put("newEndtime", endTimeUncon)
                .put("mode", mode)
                .put("kilometer", calculateKilometer(startTimeUncon,endTimeUncon));

        box.rest(2, "plugin/logbook.edit",
                object, true, new BaasHandler<JsonObject>() {

                    @Override
                    public void handle(BaasResult<JsonObject> result) {
                        if (result.isSuccess()) {
                            //user is logged in
                            Log.d("LOG", "The user is currently logged in: " + result.value());
                            // The local record is found by the track's start and end times and
                            // gets the mode label the user chose.
                            Utilities.getDataAdapter().updateMode(startTimeUncon,endTimeUncon,newMode);
                            e.actualizeItems();
                        } else {
                            //something wrong happened
                            Toast.makeText(Utilities.getContext(), "Fehler beim Bearbeiten!", Toast.LENGTH_SHORT).show();
                            e.noSuccess("Ändern");
                        }
                    }
                }
        );
    }

    /**
     * login to server
     */
    public static void loginToBB(final EditorActivity e, String email) {
        email = email.replace(" ", "");
        email = email.toLowerCase();

        // Logs in with the fixed account credentials given here, not with the email argument.
        BaasUser user = BaasUser.withUserName("sehrmobilapp").setPassword("PASSWORD_PLACEHOLDER");
        user.login(new BaasHandler<BaasUser>() {

            @Override
            public void handle(BaasResult<BaasUser> result) {
                if (result.isSuccess()) {
                    //user is logged in
                    Log.d("LOG", "The user is currently logged in: " + result.value());
                    // On success the flag is set and the editor reloads; on failure the flag is
                    // cleared and the editor is told through noLogin.
                    isLoggedIn = true;
                    e.actualizeItems();
                } else {
                    //something wrong happened
                    Toast.makeText(Utilities.getContext(), "Kein Login möglich!", Toast.LENGTH_SHORT).show();
                    isLoggedIn=false;
                    e.noLogin();
                }
            }
        });
    }


    /**
     * delete track
     */
    public static void deleteTrack(long starttime, long endtime, String email, final EditorActivity e) {

        Toast.makeText(Utilities.getContext(),"Löschen...",Toast.LENGTH_SHORT).show();

        // Same pattern as combineTracks: cleared now, set true only when the server confirms.
        isSuccess = false;

        email = email.replace(" ", "");
        email = email.toLowerCase();

        EldaVik box = EldaVik.getDefault();
        // The server finds the track by email and start time alone; endtime is only used for the
        // local delete.
        JsonObject object = new JsonObject()
                .put("email", email)
                .put("starttime", starttime);

        box.rest(2, "plugin/logbook.delete",
                object, true, new BaasHandler<JsonObject>() {

                    @Override
                    public void handle(BaasResult<JsonObject> result) {
                        if (result.isSuccess()) {
                            //user is logged in
                            Log.d("LOG", "The user is currently logged in: " + result.value());
                            isSuccess = true;
                            // The local record is removed only after the server has deleted its
                            // copy.
                            Utilities.getDataAdapter().deleteTrack(starttime, endtime);
                            e.actualizeItems();
                        } else {
                            //something wrong happened
                            Toast.makeText(Utilities.getContext(), "Keine Verbindung zum Server!", Toast.LENGTH_SHORT).show();
                            e.noSuccess("Löschen");
                        }
                    }
                }
        );

    }



    /**
     * sets tracks of (a whole) day to updated
     */
    public static void setTracksUpdated(long starttimeDay, long endtimeDay) {

        // Marks as updated every stored track that lies wholly inside the given window. The end
        // bound gets one extra millisecond, as in uploadTracks.
        List<Track> tracks = Utilities.getDataAdapter().getAllTracks(false, false);

        for (Track myTrack : tracks) {
            // A track that starts before starttimeDay or ends after endtimeDay + 1 is left
            // unmarked.
            if (myTrack.getStartTime()>=starttimeDay && myTrack.getEndTime()<=(endtimeDay+1)) {
                Utilities.openDBConnection().setTracksUpdated(myTrack.getStartTime(), myTrack.getEndTime());
            }
        }
    }

    /**
     * syncs all local Tracks with Server and sets updated-Switch if successfull
     */
    public static void syncTracks(String email) {
        email = email.replace(" ", "");
        email = email.toLowerCase();

        EldaVik box = EldaVik.getDefault();

        // Sends the tracks returned by getAllLocalTracks(false), one request per track.
        List<Track> tracks = Utilities.getDataAdapter().getAllLocalTracks(false);

        // The loop variable is final so that each callback marks the track its own request was
        // about.
        for(final Track myTrack : tracks) {
            String mode = "";
            switch (myTrack.getMode()) {
                case "Auto": mode="car"; break;
                case "Auto mit 2 Pers.": mode="car_sharing2"; break;
                case "Auto mit 3 Pers.": mode="car_sharing3"; break;
                case "Auto mit 4 Pers.": mode="car_sharing4"; break;
                case "Auto mit 5 Pers.": mode="car_sharing5"; break;
                case "Zug": mode="train"; break;
                case "Bus": mode="bus"; break;
                case "Taxi": mode="taxi"; break;
                case "Behindertenfahrdienst": mode="handicapped"; break;
                case "zu Fuß": mode="on_foot"; break;
                case "Fahrrad": mode="bike"; break;
                default: mode="car"; break;
            }
            JsonObject object = new JsonObject()
                    .put("email", email)
                    .put("starttime", myTrack.getStartTime())
                    .put("endtime", myTrack.getEndTime())
                    .put("mode", mode)
                    .put("kilometer", myTrack.getKilometers());

            // Requests are sent without waiting for each other. A failure is not reported and
            // leaves that track unmarked.
            box.rest(2, "plugin/logbook.sync",
                    object, true, new BaasHandler<JsonObject>() {

                        @Override
                        public void handle(BaasResult<JsonObject> result) {
                            if (result.isSuccess()) {
                                // Uses the track's own span as the window, which marks this track
                                // and any other stored track lying entirely within it.
                                setTracksUpdated(myTrack.getStartTime(), myTrack.getEndTime());
                            }
                        }
                    }
            );
        }
        // Logged as soon as all requests are sent, usually before any callback has run.
        Log.d("LOG","END Sync");

    }


}
