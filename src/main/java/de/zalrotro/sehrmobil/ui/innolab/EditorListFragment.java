/*
 * Shows one recorded track as a list row and turns touches on it into track edits in the hosting
 * EditorActivity. onStart reads the track from the fragment arguments, formats distance and time
 * range, and wires each control. The controls are the edit and delete buttons, a checkbox saved
 * through the data adapter, a mode spinner, a drop target for merging, and a gesture layer on the
 * frame. Every call identifies the track by its raw start and end milliseconds. The isFirst flag
 * is set in onCreateView and cleared by the spinner's first callback, so the view must be created
 * before onStart.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.ms.location.Utilities;
import de.zalrotro.sehrmobil.R;

import java.sql.Date;

public class EditorListFragment extends Fragment {

    boolean isChecked;
    ImageButton btnEdit;
    ImageButton btnDelete;
    FrameLayout frame;
    /**
     * Raw start time in milliseconds; with endTimeUncon it is the key passed to every activity and
     * adapter call.
     */
    long startTimeUncon;
    long endTimeUncon;
    double kilometer;
    /**
     * Converted by Utilities.convertTime and later cut to the five characters at index 11 to 15
     * for display.
     */
    String startTime;
    String endTime;
    String mode;
    /**
     * True until the spinner's first selection callback after the view is created.
     */
    Boolean isFirst;
    CheckBox checkBox;
    TextView textViewKm;
    TextView textViewTime;
    Spinner modeSpinner;

    public EditorListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // A new view's spinner reports its selection once, so its first selection callback
        // restores the saved mode instead of storing one.
        isFirst = true;
        return inflater.inflate(R.layout.fragment_editor_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();


        Bundle bundle = this.getArguments();
        // The arguments must hold "kilometer" as a Double and "StartTime"/"EndTime" as Longs; a
        // missing key or other type fails here when unboxing.
        kilometer = (double) bundle.get("kilometer");
        startTimeUncon = (long)bundle.get("StartTime");
        endTimeUncon = (long)bundle.get("EndTime");
        mode = bundle.getString("mode");
        startTime = Utilities.convertTime((long) (bundle.get("StartTime")));
        endTime = Utilities.convertTime((long) (bundle.get("EndTime")));
        isChecked = bundle.getBoolean("isChecked");
        btnEdit = (ImageButton) getView().findViewById(R.id.imgbtnedit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditorActivity editorActivity = (EditorActivity) getActivity();

                editorActivity.editTrack(startTimeUncon, endTimeUncon);
            }
        });

        // With an int argument this is ImageView's image alpha on a 0–255 scale, so 255 is fully
        // opaque.
        btnEdit.setAlpha(255);

        btnDelete = (ImageButton) getView().findViewById(R.id.imgbtndelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditorActivity editorActivity = (EditorActivity) getActivity();

                editorActivity.deleteTrack(startTimeUncon, endTimeUncon);
            }
        });

        btnDelete.setAlpha(255);

        textViewKm = (TextView) getView().findViewById(R.id.textViewKM);
        textViewTime = (TextView) getView().findViewById(R.id.textViewTime);
        checkBox = (CheckBox) getView().findViewById(R.id.checkBox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored flag follows the box's new state after the click, keyed by this
                // track's time range.
                if (((CheckBox)v).isChecked()) {
                    Utilities.getDataAdapter().setTrackChecked(true, startTimeUncon, endTimeUncon);
                }else{
                    Utilities.getDataAdapter().setTrackChecked(false, startTimeUncon, endTimeUncon);
                }


            }
        });

        // Only switches the box on; when the argument is false the box keeps its layout state.
        if (isChecked){
            checkBox.setChecked(true);
        }

        String kilo;
        String km = java.math.BigDecimal.valueOf(kilometer).toPlainString(); // ohne Exponent, z.B. 1.0E-4 als 0.00010
        // Takes the digits from the double's plain string form and cuts the fraction to two digits
        // without rounding, joining with a comma, so 12.3456 shows as "12,34" and 5.0 as "5,0".
        if (km.split("\\.")[1].length() > 2){
             kilo = km.split("\\.")[0] + "," + km.split("\\.")[1].substring(0, 2);
        }else{
             kilo = km.split("\\.")[0] + "," + km.split("\\.")[1];
        }

        textViewKm.setText(kilo + " km");

        // convertTime must return at least 16 characters or substring throws.
        startTime = startTime.substring(11, 16);
        endTime = endTime.substring(11, 16);

        textViewTime.setText(startTime + "-" + endTime);

        //Spinner start

        modeSpinner = (Spinner) getView().findViewById(R.id.spinnerModal);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Positions index straight into this array, so it must list the same entries in
                // the same order as the spinner adapter.
                final String[] modeArray = getResources().getStringArray(R.array.mode_arrays);


                // Looks for the adapter item equal to the saved mode. Each non-matching item
                // resets the selection to 0, so an unknown mode ends at position 0. If the mode
                // matches, the later callback for that selection finds mode unchanged and sends
                // nothing.
                if (isFirst) {
                        for (int i = 0; i < modeSpinner.getAdapter().getCount(); i++) {
                            if (mode.equals(modeSpinner.getAdapter().getItem(i).toString())) {
                                modeSpinner.setSelection(i);
                                break;
                            }
                            else{
                                modeSpinner.setSelection(0);
                            }
                        }
                    isFirst = false;
                }else{

                    // Only a real change reaches the activity, and mode is updated so that
                    // re-selecting the same entry does nothing.
                    if (!mode.equals(modeArray[position])){
                        ((EditorActivity)getActivity()).updateMode(startTimeUncon, endTimeUncon, modeArray[position]);
                        mode = modeArray[position];
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        //Spinner ende
        frame = (FrameLayout) getView().findViewById(R.id.frame);
        frame.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                switch (dragEvent.getAction()){
                    case DragEvent.ACTION_DROP:
                        ClipData data = dragEvent.getClipData();
                        // The clip carries the dragged track's start in item 0 and its end in item
                        // 1, as written in onLongPress; non-numeric text throws
                        // NumberFormatException.
                        String starttimetxt = "" + data.getItemAt(0).getText();
                        Long starttime = Long.parseLong(starttimetxt);
                        String endtimetxt = "" + data.getItemAt(1).getText();
                        Long endtime = Long.parseLong(endtimetxt);
                        // java.sql.Date.toString gives only yyyy-mm-dd in the default time zone,
                        // so equal strings mean both tracks start on the same day.
                        Date first = new Date(starttime);
                        Date sec = new Date(startTimeUncon);

                        // The drop is ignored when a row is dropped on itself or when the tracks
                        // start on different days.
                        if ((starttime != startTimeUncon) && (first.toString().equals(sec.toString()))) {
                            // The tracks must be within 300*1000 ms (five minutes) of each other
                            // in either order. Example: this track ends at 10:00:00 and the
                            // dropped one starts at 10:04:00, so the gap is 240000 ≤ 300000 and
                            // they are combined.
                            if ((Math.abs(starttime - endTimeUncon) <= (300* 1000))||(Math.abs(endtime - startTimeUncon) <= (300* 1000))) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Utilities.getContext());
                                // Null when no username is stored; it is passed to combineTracks
                                // unchanged.
                                String email = prefs.getString("sm_username", null);
                                ((EditorActivity) getActivity()).combineTracks(starttime, startTimeUncon, email);
                            }
                        }
                            break;
                }

                // Returning true for every action, including ACTION_DRAG_STARTED, is what makes
                // the system deliver ACTION_DROP to this frame.
                return true;
            }
        });

        // Single taps are confirmed only after the double-tap timeout, so a tap that becomes part
        // of a double tap does not draw the map.
        final GestureDetector detector = new GestureDetector(Utilities.getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                ((EditorActivity) getActivity()).drawMap(startTimeUncon, endTimeUncon, false, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Packs this track's start and end as decimal strings in items 0 and 1, the layout
                // the drop listener reads back.
                ClipData data = ClipData.newPlainText("starttime", startTimeUncon + "");
                data.addItem(new ClipData.Item(endTimeUncon + ""));
                View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(frame);
                frame.startDrag(data, dragShadowBuilder, frame, 0);
            }
        });
        final ScaleGestureDetector scaledetector = new ScaleGestureDetector(Utilities.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) { // einmal je Geste

                    ((EditorActivity) getActivity()).splitTrack(Long.valueOf(startTimeUncon), Long.valueOf(endTimeUncon));


                return true;
            }
        });

        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Both detectors see every event, so one touch stream can yield taps, long presses
                // or a pinch. Returning true consumes ACTION_DOWN, which the frame needs in order
                // to receive the rest of the gesture.
                scaledetector.onTouchEvent(motionEvent);
                detector.onTouchEvent(motionEvent);
                return true;
            }
        });
    }
}
