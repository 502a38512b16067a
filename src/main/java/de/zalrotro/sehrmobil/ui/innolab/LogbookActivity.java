/*
 * Shows every stored trip as a read-only text list. onCreate binds the list and its empty
 * placeholder once. onStart rebuilds all rows from the data adapter each time the screen becomes
 * visible, so trips stored while it was hidden appear on return. Each row has two lines: the date
 * with start and end time, then the mode with the distance.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.ms.location.Utilities;
import de.taldavel.Track;
import de.zalrotro.sehrmobil.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
Fahrtenbuch: alle aufgezeichneten Fahrten, neueste zuerst, nur zum Lesen (Datum, Zeiten, Verkehrsmittel, km).
 */
public class LogbookActivity extends Activity {
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logbook);
        list = (ListView) findViewById(R.id.logbookList);
        // The placeholder view replaces the list whenever the adapter has no rows, for example
        // before any trip is stored.
        list.setEmptyView(findViewById(R.id.logbookEmpty));
    }

    @Override
    protected void onStart() {
        super.onStart();
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.GERMAN);

        List<String> rows = new ArrayList<>();
        for (Track t : Utilities.getDataAdapter().getAllTracks(true, false)) {
            // With Locale.GERMAN the distance uses a decimal comma, so 1.5 km reads "1,50 km".
            rows.add(day.format(t.getStartTime()) + "  " + time.format(t.getStartTime()) + "-" + time.format(t.getEndTime())
                    + "\n" + t.getMode() + ", " + String.format(Locale.GERMAN, "%.2f km", t.getKilometers()));
        }
        // A new adapter is set on every onStart, so the rows match the database as it is at that
        // moment.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
