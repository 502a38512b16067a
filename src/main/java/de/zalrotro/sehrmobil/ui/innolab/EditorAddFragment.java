package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.taldavel.Track;
import de.ms.location.Utilities;
import de.ms.location.locationtools.UserLocation;
import de.zalrotro.sehrmobil.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/*
Fragmentklasse für das Hinzufügen neuer Fahrten
 */
public class EditorAddFragment extends Fragment{
    private Button btnBack;
    private ImageButton btnBackwards;
    private ImageButton btnPrev;
    private Button btnFinish;
    private ImageButton btnNext;
    private ImageButton btnFwd;
    /**
     * Each inner list holds the fixes between two trips or a trip and a day boundary; newTime only
     * ever steps within one of them or moves to a neighbour.
     */
    ArrayList<List<UserLocation>> periods; // Liste an Aktivitäten, also ArrayList mit ArrayLists der UserLocation für die passenden Zeiträume
    int locList; // Position in der ArrayListe periods
    int locPosStart; // Start-Position in der Liste der UserLocation für die Startposition
    int locPosEnd; // Enposition in der Liste der UserLocation für die Zielposition
    /**
     * Toggled by the switch; newTime moves the end marker when true and the start marker when
     * false.
     */
    boolean isEndtime=false; // bestimmt ob Start- oder Zielzeit verändert wird
    /**
     * Set once the end marker has been clamped to the last fix; a further forward step then moves
     * into the next period.
     */
    boolean isLocPosEnd = false; // bestimmt, ob der Zielzeitpunkt am Ende des Zeitraums ist
    /**
     * Set once the start marker has been clamped to index 0; a further backward step then moves
     * into the previous period.
     */
    boolean isLocPosStart = false; // bestimmt, ob der Startzeitpunkt am Anfang des Zeitraums ist
    long starttime; // Startzeit in Millisekunden
    long endtime; // Zielzeit in Millisekunden
    Switch timeswitch; // Switch zur Auswahl von Start- und Zielzeit
    String date; // String mit Datum
    TextView txtTime; // Textfeld für Anzeige der aktuellen Uhrzeit


    @Override
    public void onStart() {
        super.onStart();

        // The date string must have the form year-month-day; it is both compared with the track
        // start dates and split on "-" below.
        date = (String) getArguments().get("date"); // String erhalten, da in der Methode die Daten geladen werden

        // Listener für den Switch, um die Farbe dynamisch zu ändern
        timeswitch = (Switch) getView().findViewById(R.id.switchTime);
        timeswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isEndtime = isChecked;
                // A zero step only refreshes the time display and the map for the newly selected
                // marker.
                newTime(0);
                switchColor(isChecked);
            }
        });
        // Setzen der Thumbfarbe Rot mit ColorFilter aus xml-File
        timeswitch.getThumbDrawable().setColorFilter(getResources().getColor(R.color.MarkerRed), PorterDuff.Mode.MULTIPLY);

        // Listener für Zurück-Button
        btnBack = (Button) getView().findViewById(R.id.btnBacktoEditor);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Direktes Beenden der Timeline ohne Änderungen der Trips
                ((EditorActivity)getActivity()).actualizeItems();
            }
        });

        // Listener für Hinzufügen-Button
        btnFinish = (Button) getView().findViewById(R.id.btnSplit);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trip einfügen in Datenbank
                ((EditorActivity)getActivity()).addTrackToDB(starttime, endtime);
            }
        });

        // Anzeige text-feld initialisieren
        txtTime = (TextView) getView().findViewById(R.id.txtSplitTime);

        // Buttons initialisieren und Listener hinzufügen für die Zeitänderungen
        btnBackwards = (ImageButton) getView().findViewById(R.id.btnBack);
        btnBackwards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps of 1 move one fix; steps of 1000 in practice jump to the first or last fix
                // of the period, because newTime clamps them.
                newTime(-1);
            }
        });
        btnPrev = (ImageButton) getView().findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTime(-1000);
            }
        });
        btnNext = (ImageButton) getView().findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTime(1000);
            }
        });
        btnFwd = (ImageButton) getView().findViewById(R.id.btnFwd);
        btnFwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTime(1);
            }
        });

        // Trips holen und nach entsprechenden Tag filtern
        List<Track> myTracks = Utilities.getDataAdapter().getAllTracks(false, false);
        ArrayList<Track> dayTracks = new ArrayList<>();
        for (Track myTrack: myTracks){
            if (myTrack.getStartDate().toString().equals(date)){ // Datum des Tracks mit ausgewähltem Tag verglichen
                dayTracks.add(myTrack);
            }
        }

        long ts;// Zeitpunkt innerhalb des gewählten Tages in Millisekunden

        // Zeitpunkt im Tag ermitteln, entweder 4:00 Uhr oder erste Aufzeichnung des Tages
        if(dayTracks.size()==0){ // ohne Trips um 4:00 Uhr des Tages
            Date d = new Date();
            // Day, month and year are parsed separately; the month is zero-based and the year
            // counts from 1900 in java.util.Date.
            d.setDate(Integer.parseInt(date.split("-")[2]));
            d.setMonth(Integer.parseInt(date.split("-")[1])-1);
            d.setYear(Integer.parseInt(date.split("-")[0])-1900);
            d.setHours(4);
            ts = d.getTime();
        }else{
            ts= dayTracks.get(0).getStartTime(); // bei Trips erster Trip als Startpunkt
        }

        // Local midnight of ts's day and of the next day, with the offset that holds on that day.
        Calendar day = Calendar.getInstance();
        day.setTime(java.sql.Date.valueOf(new java.sql.Date(ts).toString()));
        ts = day.getTimeInMillis(); // auf den Tagesbeginn (lokale Zeit) abrunden
        day.add(Calendar.DAY_OF_MONTH, 1);
        long te = day.getTimeInMillis(); // Endzeit als Tagesende

        // The bounds are widened by 1 ms so that fixes lying exactly on the day boundary are
        // included.
        if(Utilities.getDataAdapter().getAllHistoryLocs(ts-1, te+1,false).size()>0) { // Liegen Locations vor?

            periods = new ArrayList<>();// Liste mit Perioden initialisieren

            // erste Periode wird immer hinzugefügt
            if (dayTracks.size() == 0) { // ohne Trips den ganzen Tag
                periods.add(Utilities.getDataAdapter().getAllHistoryLocs(ts - 1, te + 1, false));
            } else { // mit Trips von Tagesstart bis Trip-Beginn
                // The 1 ms widening keeps the fix at the trip start as the last point of this
                // period.
                periods.add(Utilities.getDataAdapter().getAllHistoryLocs(ts - 1, dayTracks.get(0).getStartTime() + 1, false));
            }

            // Perioden zwischen Fahrten hinzufügen
            int i = 0;
            if (dayTracks.size() > 1) {
                for (i = 0; i < dayTracks.size() - 1; i++) {
                    // Each gap runs from the end of trip i to the start of trip i+1, with both
                    // boundary fixes included.
                    periods.add(Utilities.getDataAdapter().getAllHistoryLocs(dayTracks.get(i).getEndTime() - 1, dayTracks.get(i + 1).getStartTime() + 1, false));
                }
            }

            // Perioden von letzter Fahrt bis Tagesende hinzufügen
            if (dayTracks.size() != 0) {
                // After the loop, i is size-1, the last trip. With a single trip the loop is
                // skipped and i stays 0, which is also the last trip.
                periods.add(Utilities.getDataAdapter().getAllHistoryLocs(dayTracks.get(i).getEndTime() - 1, te + 1, false));
            }

            // Perioden mit höchstens einer Location entfernen, wenn es Trips gibt
            Iterator<List<UserLocation>> iter = periods.iterator();
            while(iter.hasNext()) {
                List<UserLocation> per = iter.next();
                // Periods with fewer than two fixes cannot hold a start and an end marker.
                // Removing them guarantees that the period switch in newTime can use indices 0 and
                // 1 of a neighbour.
                if (per.size() <= 1 && dayTracks.size() != 0) {
                    iter.remove();
                }
            }
            if (periods.isEmpty()) { // keine Periode mit mindestens zwei Locations außerhalb der Trips
                Toast.makeText(Utilities.getContext(), "Keine Aufzeichnung an diesem Tag.", Toast.LENGTH_SHORT).show();
                ((EditorActivity)getActivity()).actualizeItems();
                return;
            }

            // Anfang der ersten Periode auswählen mit allen Positionen, Zeiten und erster Zeitanzeige
            locPosStart = 0;
            // Initially the whole first period is selected, from its first fix to its last.
            locPosEnd = periods.get(0).size() - 1;
            locList = 0;

            // periods.get(0) exists here (an empty list returned above), and the first fix is read
            // directly.
            starttime = periods.get(locList).get(locPosStart).getDate();
            endtime = periods.get(locList).get(locPosEnd).getDate();

            newTime(0);
            Log.d("EditorAdd", periods.toString());
        }else{
            Toast.makeText(Utilities.getContext(), "Keine Aufzeichnung an diesem Tag.", Toast.LENGTH_SHORT).show();
            ((EditorActivity)getActivity()).actualizeItems();
        }
    }

    /**
     * Moves the active marker by plus fixes within the current period, clamped to the period, and
     * then updates the text and the map; plus 0 only redraws.
     */
    private void newTime(int plus){
        // neue Zeiten werden in Abhängigkeit der gewählten Schalters berechnet
        if(isEndtime){
            if(plus>0) {
                // The step applies only if locPosEnd+plus is still a valid index, e.g. size 10,
                // locPosEnd 8, plus 1 gives 9.
                if (periods.get(locList).size() > locPosEnd + plus){ // Wert addieren, wenn dieser im Array der UserLocations der aktuellen Periode liegen würde
                    locPosEnd+=plus;
                    endtime = periods.get(locList).get(locPosEnd).getDate();
                    starttime= periods.get(locList).get(locPosStart).getDate();
                }else if (isLocPosEnd){ // Wenn das Ende nicht hochgezählt werden kann, wird geprüft, ob das Ende schon am Ende ist, sonst es ans Ende gesetzt
                    // Moving into the next period selects its first two fixes; this relies on
                    // every period holding at least two.
                    if(locList+1<periods.size()) {
                        locList++;
                        locPosEnd = 1;
                        locPosStart = 0;
                        isLocPosEnd = false;
                        isLocPosStart = true;
                        endtime = periods.get(locList).get(locPosEnd).getDate();
                        starttime = periods.get(locList).get(locPosStart).getDate();
                    }
                }else{
                    // The first step past the end clamps to the last fix; only the next step moves
                    // into the next period.
                    locPosEnd = periods.get(locList).size()-1;
                    endtime = periods.get(locList).get(locPosEnd).getDate();
                    starttime= periods.get(locList).get(locPosStart).getDate();
                    isLocPosEnd = true;
                }
            }else if(plus<0 ){
                // The end must stay strictly after the start; a larger step clamps it to just after
                // the start.
                if(locPosEnd-1>locPosStart) { // prüfen ob die Zielposition hinter der Startposition bleiben kann
                    isLocPosEnd = false;
                    if (locPosEnd + plus > locPosStart) {
                        locPosEnd += plus;
                        endtime = periods.get(locList).get(locPosEnd).getDate();
                        starttime = periods.get(locList).get(locPosStart).getDate();
                    } else {
                        locPosEnd = locPosStart+1;
                        endtime = periods.get(locList).get(locPosEnd).getDate();
                        starttime = periods.get(locList).get(locPosStart).getDate();
                    }
                }
            }
            // nach der Berechnung der neuen Zeit, wird diese geformt und angezeigt, außerdem wird die Map neu gezeichnet
            String time = Utilities.convertTime(endtime).substring(11,16);
            txtTime.setText(time);
            ((EditorActivity)getActivity()).drawMap(starttime,endtime,true, false);
        }else {
            if(plus>0){
                // The start must stay strictly before the end; a larger step clamps it to just before
                // the end.
                if(locPosStart+1<locPosEnd) {
                    isLocPosStart = false;
                    if (locPosStart + plus < locPosEnd){ // Wert addieren, wenn dieser vor der Zielposition liegen würde
                        locPosStart += plus;
                        endtime = periods.get(locList).get(locPosEnd).getDate();
                        starttime = periods.get(locList).get(locPosStart).getDate();
                    }else{
                        locPosStart = locPosEnd-1;
                        endtime = periods.get(locList).get(locPosEnd).getDate();
                        starttime= periods.get(locList).get(locPosStart).getDate();
                    }
                }
            }else if(plus<0) {
                if (locPosStart + plus >= 0) {
                    locPosStart += plus;
                    endtime = periods.get(locList).get(locPosEnd).getDate();
                    starttime = periods.get(locList).get(locPosStart).getDate();
                }else if(isLocPosStart){ // Wenn der Startpunkt nicht mehr runtergesetzt werden kann, wird geprüft, ob es schon am Anfang ist, sonst wird er hoch auf den Anfang gesetzt
                    if(locList==0){
                        locPosStart = 0;
                        endtime=periods.get(locList).get(locPosEnd).getDate();
                        starttime=periods.get(locList).get(locPosStart).getDate();
                    }else {
                        locList--;
                        // Moving back into the previous period selects its last two fixes, so the
                        // start is just before the end.
                        locPosStart = periods.get(locList).size()-2;
                        locPosEnd = periods.get(locList).size()-1;
                        endtime = periods.get(locList).get(locPosEnd).getDate();
                        starttime = periods.get(locList).get(locPosStart).getDate();
                        isLocPosStart=false;
                        isLocPosEnd = true;
                    }
                }else {
                    // The first step below index 0 clamps to the start of the period; only the
                    // next step moves into the previous period.
                    locPosStart = 0;
                    endtime=periods.get(locList).get(locPosEnd).getDate();
                    starttime=periods.get(locList).get(locPosStart).getDate();
                    isLocPosStart = true;
                }
            }
            // Anzeige in TextView und Drawing der Map
            String time = Utilities.convertTime(starttime).substring(11,16);
            txtTime.setText(time);
            ((EditorActivity)getActivity()).drawMap(starttime,endtime,false, true);
        }

    }

    /**
     * Blue thumb while the end time is being edited, red while the start time is being edited.
     */
    private void switchColor(boolean t){// Dynamischer Wechsel der Farbe des Switch bei Schalterwechsel
        if(t){
            timeswitch.getThumbDrawable().setColorFilter(getResources().getColor(R.color.SMobilBlau), PorterDuff.Mode.MULTIPLY);
        }else{
            timeswitch.getThumbDrawable().setColorFilter(getResources().getColor(R.color.MarkerRed), PorterDuff.Mode.MULTIPLY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_add, container, false);
    }

}
