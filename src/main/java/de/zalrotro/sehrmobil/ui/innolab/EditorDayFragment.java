package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.zalrotro.sehrmobil.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/*
Kopf eines Tages im Editor: Datum, Button zum Hinzufügen einer Fahrt und, wenn der Tag Fahrten hat,
der Button zum Hochladen des Tages (EditorButtonFragment).
 */
public class EditorDayFragment extends Fragment {
    String date; // Datum des Tages als yyyy-MM-dd (java.sql.Date)
    TextView txtDay;
    Button btnAdd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_day, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The argument must be set and in yyyy-MM-dd form; java.sql.Date.valueOf rejects anything
        // else.
        date = getArguments().getString("date");

        // Tagesbeginn und -ende in Millisekunden (lokale Zeit)
        Calendar day = Calendar.getInstance();
        // valueOf gives local midnight of that day.
        day.setTime(java.sql.Date.valueOf(date));
        long startTime = day.getTimeInMillis();
        // Adding a calendar day instead of 86400000 ms keeps days of 23 or 25 hours right.
        day.add(Calendar.DAY_OF_MONTH, 1);
        // One ms before the next midnight, e.g. 23:59:59.999, so the range ends inside the day.
        long endTime = day.getTimeInMillis() - 1;

        txtDay = (TextView) getView().findViewById(R.id.txtDay);
        txtDay.setText(new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN).format(startTime));

        btnAdd = (Button) getView().findViewById(R.id.btnAddTrack);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditorActivity) getActivity()).addTrack(date);
            }
        });

        // EditorActivity gibt nur dem Kopf eines Tages mit Fahrten ein Tag ("day" + Datum); nur dann
        // gibt es etwas hochzuladen
        if (getTag() != null && getChildFragmentManager().findFragmentById(R.id.dayUpload) == null) {
            // The findFragmentById check stops onStart, which runs at every return to the screen,
            // from adding a second upload button.
            Bundle b = new Bundle();
            b.putLong("startTime", startTime);
            b.putLong("endTime", endTime);
            EditorButtonFragment upload = new EditorButtonFragment();
            upload.setArguments(b);
            getChildFragmentManager().beginTransaction().add(R.id.dayUpload, upload).commit();
        }
    }
}
