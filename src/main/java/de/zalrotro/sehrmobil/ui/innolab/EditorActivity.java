/*
 * Lists recorded tracks as a drill-down from years to months to days to one day's tracks, draws
 * tracks on a Google map, and passes edit actions to TrackManager with this activity as callback.
 * The fields year, month and day select the level that actualizeItems builds. Action methods open
 * progressDialog, and the next actualizeItems call dismisses it and syncs tracks. upload and
 * setUpdated set a time window whose tracks actualizeTracks then hides. Both drawMap overloads
 * need onMapReady to have stored the map first.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.taldavel.Track;
import de.taldavel.TrackManager;
import de.ms.location.Utilities;
import de.ms.location.locationtools.UserLocation;
import de.zalrotro.sehrmobil.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * <h1>EditorActivity</h1>
 * Activity for viewing and editing recorded tracks.
 */
public class EditorActivity extends Activity implements OnMapReadyCallback {


    /**
     * Reloaded by actualizeTracks on every refresh, then narrowed in place by actualizeItems to
     * the chosen year, month or day.
     */
    ArrayList<Track> myTracks;

    Button btnTest;
    ImageButton imgBtnHelp;
    long lastActualise;
    /**
     * Time window from the last upload or update. actualizeTracks drops every track lying
     * completely inside it. Both start at 0, so until then only a track with start >= 0 and end <=
     * 0 would be hidden.
     */
    long delStarttime = 0;
    long delEndtime = 0;
    ImageView mapView;
    /**
     * Opened by the action methods and dismissed and nulled by actualizeItems; while it is
     * non-null, the next refresh also syncs tracks.
     */
    ProgressDialog progressDialog;
    /**
     * Navigation level: year 0 shows the year list, month 13 the months of that year, day 0 the
     * days of that month, and anything else one day's tracks. Month is zero-based like
     * Date.getMonth, so 13 never matches a real month.
     */
    private int year;
    private int month;
    private int day;
    private int width;
    private int height;
    /**
     * Set only in onMapReady; both drawMap overloads dereference it.
     */
    private GoogleMap map;
    private Track actualTrack;

    /**
     * Method for first starting the Activity
     *
     * @param savedInstanceState the saved instances
     *
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        lastActualise = 0;

        myTracks = new ArrayList<>();

    }

    /**
     * Method for starting the Activity
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The help button opens the tutorial and finishes this activity, removing it from the back
        // stack.
        imgBtnHelp = (ImageButton) findViewById(R.id.imgBtnHelp);
        imgBtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), EditorTutorialActivity.class);
                startActivity(i);
                finish();
            }
        });

        btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds test tracks through TrackManager and redraws the list at once.
                TrackManager.addTracksToDB(4,4);
                actualizeItems();
            }
        });

        mapView = (ImageView) findViewById(R.id.imageViewMap);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", "");

        // Every start resets navigation to the top-level year list.
        year = 0;
        month = 13;
        day = 0;

    }

    /**
     * Method for resuming the Activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", "");
        // With no stored user name the help activity is opened, but execution still continues and
        // logs in below with the empty string.
        if (email.equals("")) {
            Intent i = new Intent(getApplicationContext(), EditorHelpActivity.class);
            startActivity(i);
        }

        //Größe berechnen
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Half the screen width and a quarter of its height, e.g. 1080x1920 gives 540x480.
        width = size.x/2;
        height = size.y/4;

        Utilities.getDataAdapter().changeUserAct();


        // Stays up until actualizeItems dismisses it, which also starts the track sync, or until
        // noLogin closes it.
        progressDialog = ProgressDialog.show(
                this,
                "Login",
                "Verbindung mit Server herstellen", true);

        TrackManager.loginToBB(this, email);

        // Requested on each resume; the map is usable only once onMapReady has run.
        getMapAsync();
    }

    /**
     * Draws one track as a blue line with a start marker and a blue goal marker. zoomStart wins
     * over zoomEnd, and either one zooms to level 16 on its marker. With neither set, the camera
     * fits all points with 50 pixels padding. The drawn interval is kept in actualTrack.
     */
    public void drawMap(long startTime, long endTime, boolean zoomEnd, boolean zoomStart) {
        actualTrack = new Track(startTime, endTime, "", 0);

        PolylineOptions polyline = new PolylineOptions();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The query window is widened by one on each side of the track times.
        List<UserLocation> locList =
                Utilities.openDBConnection().getAllHistoryLocs(actualTrack.getStartTime() - 1, actualTrack.getEndTime() + 1, false);
        for (UserLocation myLoc : locList) {

            // Locations are stored as integers scaled by one million, e.g. a lat of 52520008
            // becomes 52.520008 degrees.
            polyline.add(new LatLng(myLoc.getLoc().lat * 1.0 / 1000000, myLoc.getLoc().lon * 1.0 / 1000000));
            // Points go into the bounds builder only when the camera will fit the whole track,
            // which is the only case that calls builder.build().
            if (!(zoomStart || zoomEnd)) {
                builder.include(new LatLng(myLoc.getLoc().lat * 1.0 / 1000000, myLoc.getLoc().lon * 1.0 / 1000000));
            }
        }
        polyline.color(Color.BLUE);
        // Must precede the markers, which read the first and last element, and builder.build(),
        // which fails when no points were included.
        if (locList.isEmpty()) { // keine Locations im Zeitraum: nichts zu zeichnen
            map.clear();
            return;
        }
        MarkerOptions markerStart = new MarkerOptions()
                .position(new LatLng(locList.get(0).getLoc().lat * 1.0 / 1000000, locList.get(0).getLoc().lon * 1.0 / 1000000))
                .title("Start");
        MarkerOptions markerEnd = new MarkerOptions()
                .position(new LatLng(locList.get(locList.size() - 1).getLoc().lat * 1.0 / 1000000, locList.get(locList.size() - 1).getLoc().lon * 1.0 / 1000000))
                .title("Ziel")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        int padding = 50; // offset from edges of the map in pixels

        map.clear();
        map.addPolyline(polyline);
        map.addMarker(markerStart);
        map.addMarker(markerEnd);


        CameraUpdate cu;
        if (zoomStart) {
            cu = CameraUpdateFactory.newLatLngZoom(markerStart.getPosition(), 16);
        } else if (zoomEnd) {
            cu = CameraUpdateFactory.newLatLngZoom(markerEnd.getPosition(), 16);
        } else {
            LatLngBounds bounds = builder.build();
            cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        }
        map.animateCamera(cu);
    }


    /**
     * Previews a cut: startTime to endTime in blue, endTime to secondEndtime in red, with start,
     * yellow cut and goal markers, and the camera at level 16 on the cut. Both parts are loaded
     * before the map is cleared, so if either part has no locations the map is only cleared and
     * nothing half-drawn appears.
     */
    public void drawMap(long startTime, long endTime, long secondEndtime) {
        Track track = new Track(startTime, endTime, "", 0);
        Track secTrack = new Track(endTime, secondEndtime, "", 0);

        PolylineOptions polyline = new PolylineOptions();
        PolylineOptions secPolyline = new PolylineOptions();
        List<UserLocation> locList =
                Utilities.openDBConnection().getAllHistoryLocs(track.getStartTime() - 1, track.getEndTime() + 1, false);
        for (UserLocation myLoc : locList) {
            polyline.add(new LatLng(myLoc.getLoc().lat * 1.0 / 1000000, myLoc.getLoc().lon * 1.0 / 1000000));
        }
        polyline.color(Color.BLUE);
        if (locList.isEmpty()) { // ein Teil ohne Locations: keine Vorschau
            map.clear();
            return;
        }
        MarkerOptions markerStart = new MarkerOptions()
                .position(new LatLng(locList.get(0).getLoc().lat * 1.0 / 1000000, locList.get(0).getLoc().lon * 1.0 / 1000000))
                .title("Start");

        locList =
                Utilities.openDBConnection().getAllHistoryLocs(secTrack.getStartTime() - 1, secTrack.getEndTime() + 1, false);
        for (UserLocation myLoc : locList) {
            secPolyline.add(new LatLng(myLoc.getLoc().lat * 1.0 / 1000000, myLoc.getLoc().lon * 1.0 / 1000000));
        }
        secPolyline.color(Color.RED);
        if (locList.isEmpty()) { // ein Teil ohne Locations: keine Vorschau
            map.clear();
            return;
        }
        // The cut marker sits on the second part's first location, and the goal on its last.
        MarkerOptions markerCut = new MarkerOptions()
                .position(new LatLng(locList.get(0).getLoc().lat * 1.0 / 1000000, locList.get(0).getLoc().lon * 1.0 / 1000000))
                .title("Schnitt").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));

        MarkerOptions markerEnd = new MarkerOptions()
                .position(new LatLng(locList.get(locList.size() - 1).getLoc().lat * 1.0 / 1000000, locList.get(locList.size() - 1).getLoc().lon * 1.0 / 1000000))
                .title("Ziel")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));

        map.clear();
        map.addPolyline(polyline);
        map.addPolyline(secPolyline);
        map.addMarker(markerStart);
        map.addMarker(markerCut);
        map.addMarker(markerEnd);

        CameraUpdate cu;
        cu = CameraUpdateFactory.newLatLngZoom(markerCut.getPosition(), 16);
        map.animateCamera(cu);
    }


    /**
     * Reloads all tracks and removes those lying completely inside the delete window. For example,
     * with the window 1000..5000 a track 1200..4800 is dropped, but 900..4800 stays because it
     * begins earlier.
     */
    private void actualizeTracks() {
        myTracks = Utilities.openDBConnection().getAllTracks(false, false);

        Iterator<Track> it = myTracks.iterator();
        while (it.hasNext()) {
            Track t = it.next();
            if (t.getEndTime() <= delEndtime && t.getStartTime() >= delStarttime) {
                it.remove();
            }
        }
    }

    /**
     * Methode for loading all track activities
     * */
    public void actualizeItems() {
        // Rebuilds the list for the current level. Old views are removed first and all new
        // fragments go into one transaction, which is committed only if any tracks exist at all;
        // otherwise the container stays empty.
        LinearLayout layout = (LinearLayout) findViewById(R.id.itemContainer);
        layout.removeAllViewsInLayout();

        FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Duplicates are removed in the database before the reload, so the list below does not
        // contain them.
        Utilities.getDataAdapter().deleteDublicateTracks();

        actualizeTracks();

        // The first refresh after an action or the login closes the dialog and nulls the field, so
        // the sync below runs once per dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            final String email = settings.getString("sm_username", "");

            //Download tracks
            new Runnable() {
                @Override
                public void run() {
                    TrackManager.syncTracks(email);

                }
            }.run();


        }


        if (myTracks.size() > 0) {
        /* create button in list view if necessary*/
            if (year == 0) {
                int lastStartDate = 0;
                for (Track myTrack : myTracks) {
                    if (myTrack.getStartDate().getYear() + 1900 != lastStartDate) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("date", myTrack.getStartDate().getYear() + 1900);
                        bundle.putString("dateType", "year");
                        bundle.putString("compDate", "");
                        Editor_Choose btn = new Editor_Choose();
                        btn.setArguments(bundle);
                        fragmentTransaction.add(R.id.itemContainer, btn);

                        lastStartDate = myTrack.getStartDate().getYear() + 1900;

                    }
                }
            } else if (month == 13) {
                // Narrows myTracks to the chosen year, then adds one month button per run of equal
                // months. The start value 100 is no month, so the first track always yields a
                // button.
                Iterator<Track> it = myTracks.iterator();
                while (it.hasNext()) {
                    if (it.next().getStartDate().getYear() + 1900 != year) {
                        it.remove();
                    }
                }
                int lastStartDate = 100;
                for (Track myTrack : myTracks) {
                    if (myTrack.getStartDate().getMonth() != lastStartDate) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("date", myTrack.getStartDate().getMonth());
                        bundle.putString("dateType", "month");
                        bundle.putString("compDate", year + "");
                        Editor_Choose btn = new Editor_Choose();
                        btn.setArguments(bundle);
                        fragmentTransaction.add(R.id.itemContainer, btn);

                        lastStartDate = myTrack.getStartDate().getMonth();

                    }
                }
            } else if (day == 0) {
                Iterator<Track> it = myTracks.iterator();
                while (it.hasNext()) {
                    Track t = it.next();
                    if (!((t.getStartDate().getYear() + 1900) == year && t.getStartDate().getMonth() == month)) {

                        it.remove();
                    }
                }

                // GregorianCalendar uses the same zero-based month, e.g. year 2020 with month 1 is
                // February with 29 days.
                GregorianCalendar mycal = new GregorianCalendar(year, month, 1);

                // Get the number of days in that month
                int daysInMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);

                // In the current month only days before today are listed: on the 15th, days 1 to
                // 14; on the 1st, none.
                if ((new Date().getYear() + 1900) == year && new Date().getMonth() == month) {
                    daysInMonth = new Date().getDate() - 1;
                }

                // Adds one button per day, whether or not that day has tracks.
                for (int i = 1; i <= daysInMonth; i++) {
                    Boolean allChecked = true;
                    Bundle bundle = new Bundle();
                    bundle.putInt("date", i);
                    bundle.putString("dateType", "day");
                    // The month is made one-based and padded to two digits, e.g. month 2 in 2020
                    // gives compDate ".03.2020".
                    String monthMod = (month + 1) + "";
                    if (monthMod.length() == 1)
                        monthMod = "0" + monthMod;
                    bundle.putString("compDate", "." + monthMod + "." + year);


                    for (Track t : myTracks) {
                        // java.sql.Date prints as yyyy-mm-dd, so part 2 is the padded day, e.g.
                        // "2020-03-07" gives "07", which matches i = 7 once padded. allChecked
                        // stays true when no track of that day is unchecked, including days with
                        // no tracks at all.
                        String s = t.getStartDate().toString();
                        s = s.split("-")[2];
                        String b = i + "";
                        if (b.length() == 1)
                            b = "0" + b;
                        if (s.equals(b)) {
                            if (!t.isChecked()) {
                                allChecked = false;
                                break;
                            }
                        }
                    }
                    bundle.putBoolean("allChecked", allChecked);

                    Editor_Choose btn = new Editor_Choose();
                    btn.setArguments(bundle);
                    fragmentTransaction.add(R.id.itemContainer, btn);

                }
            } else {

                Iterator<Track> it = myTracks.iterator();
                while (it.hasNext()) {
                    Track t = it.next();
                    if (!((t.getStartDate().getYear() + 1900) == year && t.getStartDate().getMonth() == month && t.getStartDate().getDate() == day)) {
                        it.remove();
                    }
                }
                /*create an empty DayFragment when the day has no tracks*/
                if(myTracks.size()==0){
                    // Takes the chosen year, month and day but keeps the current time of day.
                    // java.sql.Date then prints it as yyyy-mm-dd for the fragment.
                    java.util.Date dayDate = new java.util.Date();
                    dayDate.setYear(year-1900);
                    dayDate.setMonth(month);
                    dayDate.setDate(day);
                    java.sql.Date lastDate = new java.sql.Date(dayDate.getTime());

                    Bundle bundle = new Bundle();
                    bundle.putString("date", lastDate.toString());

                    EditorDayFragment dayFragment = new EditorDayFragment();
                    dayFragment.setArguments(bundle);

                    fragmentTransaction.add(R.id.itemContainer, dayFragment);
                }else{
                    /* create DayFragment followed by the day's tracks*/
                    java.sql.Date lastDate = myTracks.get(0).getStartDate();
                    myTracks.get(0).getStartTime();

                    Bundle bundle = new Bundle();
                    bundle.putString("date", lastDate.toString());

                    EditorDayFragment dayFragment = new EditorDayFragment();
                    dayFragment.setArguments(bundle);

                    // The day fragment is tagged "day" plus the date, and each track item below is
                    // tagged with its start time as text.
                    fragmentTransaction.add(R.id.itemContainer, dayFragment, "day" + lastDate.toString());

                    /* create single items*/
                    for (Track trac : myTracks) {
                        EditorListFragment editorItem = new EditorListFragment();
                        Bundle bundle1 = new Bundle();

                        // Each item receives the track's distance, start and end time, mode and
                        // checked flag as arguments.
                        bundle1.putDouble("kilometer", trac.getKilometers());
                        bundle1.putLong("StartTime", trac.getStartTime());
                        bundle1.putLong("EndTime", trac.getEndTime());

                        bundle1.putString("mode", trac.getMode());

                        bundle1.putBoolean("isChecked", trac.isChecked());

                        editorItem.setArguments(bundle1);
                        fragmentTransaction.add(R.id.itemContainer, editorItem, trac.getStartTime() + "");
                    }
                }
            }
        /* Add all fragments to layout*/
            fragmentTransaction.commit();
        }

    }

    /**
     * Uploads the interval, then makes it the delete window so the refresh hides tracks inside it.
     * The user name defaults to null here, where the other methods use the empty string.
     */
    public void upload(long startTime, long endTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", null);

        TrackManager.uploadTracks( startTime, endTime, email);

        delStarttime = startTime;
        delEndtime = endTime;
        actualizeItems();
    }

    /**
     * Marks the interval as updated and hides it from the list, as upload does.
     */
    public void setUpdated(long startTime, long endTime) {
        TrackManager.setTracksUpdated(startTime, endTime);
        delStarttime = startTime;
        delEndtime = endTime;
        actualizeItems();
    }


    /**
     * Shows a dialog and hands the merge to TrackManager with this activity. The dialog closes on
     * a later actualizeItems, whether called directly or through noSuccess, or in noLogin.
     */
    public void combineTracks(Long starttimefirst, Long starttimesec, String email) {
        progressDialog = ProgressDialog.show(
                this,
                "Fahrt verbinden",
                "Verbinden der Fahrt", true);
        TrackManager.combineTracks(starttimefirst, starttimesec, email, this);
    }

    /**
     * Replaces the list with an add form for the given date without reloading tracks.
     */
    public void addTrack(String date) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.itemContainer);
        layout.removeAllViewsInLayout();

        FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        EditorAddFragment add = new EditorAddFragment();
        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        add.setArguments(bundle);

        fragmentTransaction.add(R.id.itemContainer, add);
        fragmentTransaction.commit();
    }

    /**
     * This boxed two-argument form only shows the split form; the three-argument long overload
     * performs the split.
     */
    public void splitTrack(Long starttime, Long endtime) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.itemContainer);
        layout.removeAllViewsInLayout();

        FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        EditorSplitFragment split = new EditorSplitFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("starttime", starttime);
        bundle.putLong("endtime", endtime);
        split.setArguments(bundle);

        fragmentTransaction.add(R.id.itemContainer, split);
        fragmentTransaction.commit();
    }


    /**
     * Performs the split at splittime through TrackManager behind a progress dialog.
     */
    public void splitTrack(long starttime, long endtime, long splittime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", "");
        progressDialog = ProgressDialog.show(
                this,
                "Fahrt trennen",
                "Trennen der Fahrt", true);
        TrackManager.splitTrack(starttime, endtime, splittime, email, this);
    }

    /**
     * Deletes the track in that interval through TrackManager behind a progress dialog.
     */
    public void deleteTrack(long starttime, long endtime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", "");
        progressDialog = ProgressDialog.show(
                this,
                "Fahrt löschen",
                "Löschen der Fahrt", true);
        TrackManager.deleteTrack(starttime, endtime, email, this);
    }

    /**
     * Shows the edit form for the interval in place of the list.
     */
    public void editTrack(long starttime, long endtime) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.itemContainer);
        layout.removeAllViewsInLayout();

        FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        EditorEditFragment split = new EditorEditFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("starttime", starttime);
        bundle.putLong("endtime", endtime);
        split.setArguments(bundle);

        fragmentTransaction.add(R.id.itemContainer, split);
        fragmentTransaction.commit();
    }

    /**
     * Moves a track from oldstarttime..oldendtime to starttime..endtime through TrackManager.
     */
    public void updateTrack(long starttime, long endtime, long oldstarttime, long oldendtime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", "");
        progressDialog = ProgressDialog.show(
                this,
                "Fahrt bearbeiten",
                "Ändern der Fahrtzeiten", true);
        TrackManager.updateTrackTime(starttime, endtime, oldstarttime, oldendtime, email, this);
    }

    /**
     * Sets the mode s for the track in that interval.
     */
    public void updateMode(long startTimeUncon, long endTimeUncon, String s) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", "");
        progressDialog = ProgressDialog.show(
                this,
                "Fahrt bearbeiten",
                "Ändern des Verkehrsmittels", true);
        TrackManager.updateTrackMode(startTimeUncon, endTimeUncon, s, email, this);
    }

    /**
     * Stores the track locally first, then uploads it with this activity as callback, behind a
     * dialog.
     */
    public void addTrackToDB(long starttime, long endtime) {
        TrackManager.addTrack(starttime, endtime);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String email = settings.getString("sm_username", "");
        progressDialog = ProgressDialog.show(
                this,
                "Fahrt hinzufügen",
                "Erstellen", true);
        TrackManager.uploadTracks( starttime, endtime, email, this);
    }


    /**
     * Called by the Maps library once the map is ready; only from then on can drawMap be used.
     */
    public void onMapReady(GoogleMap gmap) {

        map = gmap;
    }

    private void getMapAsync() {

        // The cast needs the layout's view with id map to be a MapFragment.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

    }

    /**
     * The setters only store the level; the list changes when actualizeItems runs next.
     */
    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Steps up one level. Clearing day keeps month and year, so back from a day returns to that
     * month's day list. Only at the year list does back leave the activity.
     */
    public void onBackPressed() {
        if (day != 0) {
            day = 0;
            actualizeItems();
        } else if (month != 13) {
            month = 13;
            actualizeItems();
        } else if (year != 0) {
            year = 0;
            actualizeItems();
        } else
            super.onBackPressed();
    }

    /**
     * Ends the activity after a failed login, first closing the dialog if one is open.
     */
    public void noLogin() {
        if (progressDialog != null)
            progressDialog.dismiss();
        Toast.makeText(Utilities.getContext(), "Bitte versuchen Sie es erneut.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Shows the failed action's name in a toast, then refreshes, which also dismisses any open
     * dialog and syncs tracks.
     */
    public void noSuccess(String aktion) {
        Toast.makeText(Utilities.getContext(), "Fehler beim " + aktion + ". Bitte versuchen Sie es erneut.", Toast.LENGTH_SHORT).show();
        actualizeItems();
    }
}
