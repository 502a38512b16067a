package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import java.util.List;

/*
Fragmentklasse für das Bearbeiten einer kompletten Aufzeichnung
 */
public class EditorEditFragment extends Fragment{
    private Button btnBack;
    private ImageButton btnBackwards;
    private ImageButton btnPrev;
    private Button btnFinish;
    private ImageButton btnNext;
    private ImageButton btnFwd;
    long starttime;
    long endtime;
    List<UserLocation> locs; // in umgebung liegende Locations
    int locPosStart; // Start-Position in der Liste der UserLocation für die Startposition
    int locPosEnd; // Enposition in der Liste der UserLocation für die Zielposition
    boolean isEndtime=false; // bestimmt ob Start- oder Zielzeit verändert wird
    Switch timeswitch; // Switch zur Auswahl von Start- und Zielzeit
    TextView txtTime; // Textfeld für Anzeige der aktuellen Uhrzeit
    /**
     * Keep the unedited times so that updateTrack can find the stored track even after the times
     * have been changed.
     */
    private long oldstarttime;
    private long oldendtime;


    @Override
    public void onStart() {
        super.onStart();
        final Bundle b = getArguments();

        starttime = (long) b.get("starttime"); // Start- und Zeitzeit übergeben per Bundle erhalten
        endtime = (long) b.get("endtime");
        oldstarttime = starttime; // Global aktuelle Start/Endzeit mit initialen Werten.
        oldendtime = endtime;

        // Listener für den Switch, um die Farbe dynamisch zu ändern
        timeswitch = (Switch) getView().findViewById(R.id.switchTime);
        timeswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isEndtime = isChecked;
                newTime(0);
                switchColor(isChecked);
            }
        });
        timeswitch.getThumbDrawable().setColorFilter(getResources().getColor(R.color.MarkerRed), PorterDuff.Mode.MULTIPLY); // Setzen der Thumbfarbe Rot mit ColorFilter aus xml-File

        // Listener für Zurück-Button
        btnBack = (Button) getView().findViewById(R.id.btnBacktoEditor);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditorActivity)getActivity()).actualizeItems(); // Direktes Beenden der Timeline ohne Änderungen der Trips
            }
        });

        // Listener für Bestätigen-Button
        btnFinish = (Button) getView().findViewById(R.id.btnSplit);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditorActivity)getActivity()).updateTrack(starttime, endtime, oldstarttime, oldendtime); // Trip updaten in Datenbank mit neuen Startzeiten und alten zum Finden des richtigen Tracks in der DB
            }
        });

        // Anzeige text-feld initialisieren
        txtTime = (TextView) getView().findViewById(R.id.txtSplitTime);

        // Buttons initialisieren und Listener hinzufügen für die Zeitänderungen
        btnBackwards = (ImageButton) getView().findViewById(R.id.btnBack);
        btnBackwards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            // A temporary Track built from the edited times gives the comparison date in the same
            // string form as the stored tracks.
            if (myTrack.getStartDate().toString().equals(new Track(starttime, endtime, "UNKNOWN", 0.0).getStartDate().toString())){ // Datum des Tracks mit Tag des ausgewählten Startzeitpunkts verglichen
                dayTracks.add(myTrack);
            }
        }

        int i = 0;
        for(Track t: dayTracks){
            // If no track starts exactly at starttime, i ends equal to dayTracks.size().
            if(t.getStartTime()==starttime){ // schauen an welcher Position sich der Trip befindet, der bearbeitet werden soll
                break;
            }
            i++;
        }

        long startperiod; // Beginn des Zeitraums um den bearbeiteten Trip in Millisekunden
        long endperiod;
        Calendar day = Calendar.getInstance(); // Tagesbeginn und -ende des Trip-Tages (lokale Zeit)
        day.setTime(java.sql.Date.valueOf(new java.sql.Date(starttime).toString()));
        long daystart = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        long dayend = day.getTimeInMillis();

        // Start/Endzeit für den Bereich um den Trip berechnen, weil alle Locations zwischen den benachbarten Trips bzw. Tagesgrenzen geholt werden müssen
        if(i==0){
            // Local midnight of the trip's day, as in EditorAddFragment.
            startperiod=daystart;
            if(dayTracks.size()>1){
                endperiod = dayTracks.get(1).getStartTime();
            }else{
                endperiod = dayend;
            }
        }else if(i==dayTracks.size()-1){
            endperiod = dayend;
            // When i is the last index, the previous trip's end is the lower bound.
            startperiod = dayTracks.get(dayTracks.size()-2).getEndTime();
        }else{
            startperiod = dayTracks.get(i-1).getEndTime();
            endperiod = dayTracks.get(i+1).getStartTime();
        }

        // Locations holen, Iteration zum Bestimmen der Position von Start- und Endpositon
        locs = Utilities.getDataAdapter().getAllHistoryLocs(startperiod - 1, endperiod + 1, false);
        i=0;
        // The first and last fixes of the trip's own range identify the marker indices inside the
        // wider list; corLoc must not be empty.
        List<UserLocation> corLoc =Utilities.getDataAdapter().getAllHistoryLocs(starttime - 1, endtime + 1, false); // Liste mit UserLocations zu den entsprechenden Zeiten
        for(UserLocation u:locs){
            long tim = u.getDate();
            // The matching is done by exact timestamp. If the trip has only one fix, only
            // locPosStart is set, because the else branch is skipped.
            if(tim==corLoc.get(0).getDate()){
                locPosStart = i;
            }else if(tim == corLoc.get(corLoc.size()-1).getDate()){
                locPosEnd=i;
            }
            i++;
        }

        // Zeiten entsprechend den Positionen anpassen und Zeit anzeigen und Map zeichnen
        starttime = locs.get(locPosStart).getDate();
        endtime = locs.get(locPosEnd).getDate();

        newTime(0);


    }

    private void switchColor(boolean b){// Dynamischer Wechsel der Farbe des Switch bei Schalterwechsel
        if(b){
            timeswitch.getThumbDrawable().setColorFilter(getResources().getColor(R.color.SMobilBlau), PorterDuff.Mode.MULTIPLY);
        }else{
            timeswitch.getThumbDrawable().setColorFilter(getResources().getColor(R.color.MarkerRed), PorterDuff.Mode.MULTIPLY);
        }

    }

    private void newTime(int i) {
        // Hilfsobjekt für die Größe der Liste mit Umgebungs-UserLocation
        int l = locs.size();
        // neue Zeiten werden in Abhängigkeit der gewählten Schalters berechnet
        if (isEndtime) {
            if (i > 0) {
                // (l - locPosEnd) > i means locPosEnd+i is at most l-1, a valid index.
                if ((l- locPosEnd) > i){ // Wert addieren, wenn dieser im Array der UserLocations der aktuellen Periode liegen würde
                    locPosEnd += i;
                    endtime = locs.get(locPosEnd).getDate();
                }else {
                    locPosEnd = locs.size()-1;
                    endtime=locs.get(locPosEnd).getDate();
                    Toast.makeText(Utilities.getContext(),"Sie haben das Ende erreicht. Weiter geht es nicht.",Toast.LENGTH_SHORT).show();
                }
            } else if (i < 0) {
                if ((locPosEnd + i) > locPosStart) { // prüfen ob die Zielposition hinter der Startposition bleibt
                    if (locPosEnd + i >= 0) {
                        locPosEnd += i;
                        endtime = locs.get(locPosEnd).getDate();
                    } else {
                        locPosEnd = 0;
                        endtime = locs.get(locPosEnd).getDate();
                        Toast.makeText(Utilities.getContext(), "Sie haben den Startpunkt erreicht. Weiter geht es nicht.", Toast.LENGTH_SHORT).show();
                    }
                }else if((locPosEnd + i) < locPosStart){
                    // When the end would pass the start, it is placed one fix after the start.
                    locPosEnd = locPosStart+1;
                    endtime = locs.get(locPosEnd).getDate();
                    Toast.makeText(Utilities.getContext(), "Die Zielzeit kann nicht vor der Startzeit liegen.", Toast.LENGTH_SHORT).show();
                }
            }
            String time = Utilities.convertTime(endtime).substring(11, 16);
            txtTime.setText(time);
            ((EditorActivity) getActivity()).drawMap(starttime, endtime, true,false);
        } else {
            // A forward step of the start is taken only while it stays before the end, so the last
            // else-if branch is reached only when the start would equal or pass the end.
            if(i > 0 && (locPosStart+i) < locPosEnd){
                if((l-locPosStart)>i){
                    locPosStart += i;
                    starttime = locs.get(locPosStart).getDate();
                }else{
                    locPosStart = locs.size()-1;
                    starttime = locs.get(locPosStart).getDate();
                    Toast.makeText(Utilities.getContext(),"Sie haben das Ende erreicht. Weiter geht es nicht.",Toast.LENGTH_SHORT).show();
                }
            }else if(i<0) {
                if (locPosStart + i >= 0) {
                    locPosStart += i;
                    starttime = locs.get(locPosStart).getDate();
                }else{
                    locPosStart = 0;
                    starttime = locs.get(locPosStart).getDate();
                    Toast.makeText(Utilities.getContext(),"Sie haben den Startpunkt erreicht. Weiter geht es nicht.",Toast.LENGTH_SHORT).show();
                }
            }else if(i>0 &&(locPosStart + i) > locPosEnd){
                // The start is placed one fix before the end.
                locPosStart = locPosEnd-1;
                starttime = locs.get(locPosStart).getDate();
                Toast.makeText(Utilities.getContext(), "Die Zielzeit kann nicht vor der Startzeit liegen.", Toast.LENGTH_SHORT).show();
            }
                String time = Utilities.convertTime(starttime).substring(11, 16);
                txtTime.setText(time);
                ((EditorActivity) getActivity()).drawMap(starttime, endtime, false,true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_edit, container, false);
    }

}
