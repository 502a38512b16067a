/*
 * Shows the editor help screen; its single button opens BaseActivity and closes this screen.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.BaseActivity;

/*
Help Activity im Editor
 */
public class EditorHelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, otherwise the button lookup finds no
        // view.
        setContentView(R.layout.activity_editor_help);

        // Button initialisieren und Listener
        Button btnBck = (Button)findViewById(R.id.btnBck);
        btnBck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BaseActivity starten und diese Activity beenden
                Intent i = new Intent(getApplicationContext(), BaseActivity.class);
                startActivity(i);
                // Finishing removes the help screen from the back stack, so Back from BaseActivity
                // does not return here.
                finish();
            }
        });
    }
}
