package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ms.location.Utilities;
import de.zalrotro.sehrmobil.R;

/*
Fragmentklasse von Innolab Editor; Zeigt die Serie der Tage mit bearbeiteten Fahrten an.
 */
public class EditorDoneFragment extends Fragment{
    TextView txtStreak;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_done, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored value defaults to 0 when no streak has been saved yet.
        int streak = PreferenceManager.getDefaultSharedPreferences(Utilities.getContext()).getInt("dayStreak",0);
        // wenn es eine Serie von Tagen gibt, wird das in einem Textfeld mit Glückwunsch angezeigt
        if(streak>1) {
            txtStreak = (TextView) getView().findViewById(R.id.txtStreak);
            txtStreak.setText("Sie haben seit "+streak+" Tagen ihre Fahrten bearbeitet. Weiter so!");
        }
    }
}
