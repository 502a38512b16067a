/*
 * Shows one choice in a drill-down from year to month to day and reports the tap to
 * EditorActivity. onStart reads the value and its type from the fragment arguments. It formats the
 * label as a plain year, a German month name plus compDate, or a two-digit day followed by
 * compDate. Day entries also show a check image when allChecked is set. A tap passes the value to
 * the matching setter and then refreshes the activity's list.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrotro.sehrmobil.R;

public class Editor_Choose extends Fragment {

    private String dateType;
    private String compDate;
    /**
     * Read as a year, a zero-based month (0 = Januar) or a day of the month, depending on
     * dateType.
     */
    private int date;
    private Boolean allChecked;
    private FrameLayout frame;
    private ImageView imgCb;
    private TextView textViewChooser;

    public Editor_Choose() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_editor__choose, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = this.getArguments();

        date = (int) bundle.get("date");
        dateType = (String) bundle.get("dateType");
        compDate = (String) bundle.get("compDate");
        // A null allChecked only fails when unboxed, which happens only for day entries.
        allChecked = (Boolean) bundle.get("allChecked");

        frame = (FrameLayout) getView().findViewById(R.id.frameChooser);
        imgCb = (ImageView) getView().findViewById(R.id.imgCheckBox);
        textViewChooser = (TextView) getView().findViewById(R.id.txtChooser);
        // The check image starts hidden and is shown only for day entries with allChecked true.
        imgCb.setVisibility(View.GONE);

        // A dateType other than year, month or day leaves the label as the layout defines it.
        if (dateType.equals("year")){
                textViewChooser.setText(date+"");
        }else if (dateType.equals("month")){
            String dayString = "";
            // Values outside 0–11 leave the name empty, so the label is just a space followed by
            // compDate.
            switch (date){
                case 0: dayString = "Januar";
                    break;
                case 1: dayString = "Februar";
                    break;
                case 2: dayString = "März";
                    break;
                case 3: dayString = "April";
                    break;
                case 4: dayString = "Mai";
                    break;
                case 5: dayString = "Juni";
                    break;
                case 6: dayString = "Juli";
                    break;
                case 7: dayString = "August";
                    break;
                case 8: dayString = "September";
                    break;
                case 9: dayString = "Oktober";
                    break;
                case 10: dayString = "November";
                    break;
                case 11: dayString = "Dezember";
                    break;
            }
            dayString = dayString + " " + compDate;

            textViewChooser.setText(dayString);


        }else if (dateType.equals("day")){
            String day = date+"";
            // Pads to two digits: 7 becomes "07". compDate is appended with no separator.
            if (day.length() == 1){
                day = "0" + day;
            }

            day = day + compDate;

            textViewChooser.setText(day);

            if (allChecked){
                imgCb.setVisibility(View.VISIBLE);
            }



        }

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same dateType test picks the setter. actualizeItems runs for every tap, even
                // when no setter matched.
                if (dateType.equals("year")){
                    ((EditorActivity)getActivity()).setYear(date);
                }else if (dateType.equals("month")){
                    ((EditorActivity)getActivity()).setMonth(date);
                }else if (dateType.equals("day")){
                    ((EditorActivity)getActivity()).setDay(date);
                }
                ((EditorActivity)getActivity()).actualizeItems();
            }
        });


    }
}
