package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.zalrotro.sehrmobil.R;

/*
Klasse für das obere Fragmt mit dem Button zum hochladen.
 */
public class EditorButtonFragment extends Fragment{
    Button btn;
    /**
     * Read from the fragment arguments in onStart, so both keys must be set as long values or the
     * unboxing fails.
     */
    long startTime;
    long endTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_button, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle b = getArguments();
        startTime = (long) b.get("startTime");
        endTime = (long) b.get("endTime");

        // Button wird initialisiert und mit Listener versehen, mit dem die Funktion zum hochladen der Fahrten gestartet wird
        btn = (Button) getView().findViewById(R.id.buttonUpload);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ((EditorActivity)getActivity()).setUpdated(startTime,endTime);
            }
        });
    }
}
