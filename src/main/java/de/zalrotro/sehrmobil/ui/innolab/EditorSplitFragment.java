/*
 * Lets the user pick a point at which to split one track, stepping through its stored locations.
 * onStart loads the locations between the track's start and end times, starts at the middle one,
 * and wires the buttons. Two buttons move by one location and two by a thousand. Every move goes
 * through newSplittime, which clamps the index, updates the time label and redraws the map with
 * the split marked. The split and back buttons hand the chosen time or control back to
 * EditorActivity.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.ms.location.Utilities;
import de.ms.location.locationtools.UserLocation;
import de.zalrotro.sehrmobil.R;

import java.util.List;

public class EditorSplitFragment extends Fragment {

    long starttime;
    long endtime;
    long splittime;
    TextView txtsplittime;
    Button btnSplit;
    Button btnBack;
    ImageButton btnPrev;
    ImageButton btnNext;
    ImageButton btnBackwards;
    ImageButton btnFwd;
    /**
     * Locations of the track in the order the adapter returns them; locPos indexes into this list
     * and splittime is the date of the entry at locPos.
     */
    List<UserLocation> locs;
    int locPos;

    public EditorSplitFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_editor_split, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = this.getArguments();

        starttime = (long)bundle.get("starttime");
        endtime = (long)bundle.get("endtime");

        // Standardspliddatum in der Mitte des Tracks
        locs = Utilities.getDataAdapter().getAllHistoryLocs(starttime, endtime, false);
        // Example: 9 locations give locPos 4. An empty list makes the next get(0) throw, so the
        // track needs at least one location.
        locPos = locs.size() / 2;
        splittime = locs.get(locPos).getDate();

        btnBack = (Button) getView().findViewById(R.id.btnBacktoEditor);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aktionen vom btnBack
                EditorActivity editorActivity = (EditorActivity) getActivity();
                editorActivity.actualizeItems();
            }
        });

        btnSplit = (Button) getView().findViewById(R.id.btnSplit);

        btnSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aktionen von SplitButton
                EditorActivity editorActivity = (EditorActivity) getActivity();
                editorActivity.splitTrack(starttime, endtime, splittime);
            }
        });

        txtsplittime = (TextView) getView().findViewById(R.id.txtSplitTime);
        // A step of 0 matches neither branch, so it only shows the initial split time and draws
        // the map.
        newSplittime(0);

        btnBackwards = (ImageButton) getView().findViewById(R.id.btnBack);
        btnBackwards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps one location back; btnPrev and btnNext jump 1000 locations and btnFwd
                // steps one forward.
                newSplittime(-1);
            }
        });
        btnPrev = (ImageButton) getView().findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSplittime(-1000);
            }
        });
        btnNext = (ImageButton) getView().findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSplittime(1000);
            }
        });
        btnFwd = (ImageButton) getView().findViewById(R.id.btnFwd);
        btnFwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSplittime(1);
            }
        });



    }

    /**
     * Moves locPos by i locations, clamped to the list bounds, and refreshes label and map.
     * Example: size 9, locPos 4, i = 1000 gives 9 > 1004 false, so locPos becomes 8 and the
     * end-of-track toast shows. At locPos 0, i = -1 gives -1 < 0, so locPos stays 0 and the start
     * toast shows.
     */
    private void newSplittime(int i) {
        int size = locs.size();
        if(i > 0) {
            // True exactly when locPos+i is still a valid index.
            if (size > locPos+i) {
                locPos+=i;
                splittime = (locs.get(locPos)).getDate();
            } else {
                locPos=locs.size()-1;
                splittime = (locs.get(locPos)).getDate();
                Toast.makeText(Utilities.getContext(), "Sie haben das Ziel erreicht.", Toast.LENGTH_SHORT).show();
            }
        } else if (i < 0) {
            if(locPos+i >= 0) {
                locPos+=i;
                splittime = (locs.get(locPos)).getDate();
            } else {
                locPos=0;
                splittime = (locs.get(locPos)).getDate();
                Toast.makeText(Utilities.getContext(), "Sie haben den Start erreicht.", Toast.LENGTH_SHORT).show();
            }
        }
        // Shows the five characters at index 11 to 15 of the converted time; convertTime must
        // return at least 16 characters.
        txtsplittime.setText(Utilities.convertTime(splittime).substring(11, 16));
        EditorActivity editorActivity = (EditorActivity) getActivity();
        // The three-argument drawMap receives the split time between start and end.
        editorActivity.drawMap(starttime, splittime, endtime);
    }
}
