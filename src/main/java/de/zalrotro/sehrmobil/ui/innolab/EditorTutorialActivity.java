/*
 * Steps through a tutorial one page at a time, showing the text and image at the page index from
 * two resource arrays. The forward and back buttons change the page, relabel themselves at the
 * ends, and open EditorActivity and finish when pressed past either end. page is reset in onStart,
 * so returning to the activity restarts at the first page.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrotro.sehrmobil.R;

public class EditorTutorialActivity extends Activity {

    TextView txtTutorial;
    ImageView imgTutorial;
    Button btnForward;
    Button btnBackward;
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_tutorial);
    }

    @Override
    protected void onStart() {
        super.onStart();

        page = 0;
        txtTutorial = (TextView) findViewById(R.id.txtTutorial);
        imgTutorial = (ImageView) findViewById(R.id.imgTutorial);
        loadTutorialPage();

        btnForward = (Button) findViewById(R.id.btnForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any forward press leaves page 0, so the back button stops offering to exit.
                btnBackward.setText("Zurück");
                // Trace: pressing on page 6 relabels to "Fertig" and loads page 7. Pressing again
                // on page 7 opens EditorActivity, finishes, and raises page to 8, which the guard
                // below never loads.
                if (page == 6) {
                    btnForward.setText("Fertig");
                } else if (page > 6) {
                    Intent i = new Intent(getApplicationContext(), EditorActivity.class);
                    startActivity(i);
                    finish();
                }
                page++;
                if (page < 8){
                    loadTutorialPage();
                }
            }
        });
        btnBackward = (Button) findViewById(R.id.btnBackward);
        btnBackward.setText("Beenden");
        btnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnForward.setText("Weiter");
                // On page 0 this press leaves the tutorial; stepping back to page 0 restores the
                // exit label.
                if (page > 0) {
                    page--;
                    if(page == 0) {
                        btnBackward.setText("Beenden");
                    }
                } else {
                    Intent i = new Intent(getApplicationContext(), EditorActivity.class);
                    startActivity(i);
                    finish();
                }
                loadTutorialPage();
            }
        });
    }

    /**
     * page must be a valid index in both arrays. getResourceId returns -1 when the entry is not a
     * resource, and recycle must follow the last read of a TypedArray.
     */
    private void loadTutorialPage() {
        String[] myTut = getResources().getStringArray(R.array.tutorial_array);
        txtTutorial.setText(myTut[page]);

        TypedArray imgs = getResources().obtainTypedArray(R.array.tutorial_imgs);
        final int resID = imgs.getResourceId(page, -1);
        imgTutorial.setImageResource(resID);
        imgs.recycle();
    }
}
