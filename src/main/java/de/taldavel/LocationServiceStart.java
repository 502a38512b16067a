/*
 * Shows its layout, then on start runs the location service check and initialisation through
 * Utilities and closes itself at once.
 */
package de.taldavel;

import android.app.Activity;
import android.os.Bundle;

import de.ms.location.Utilities;
import de.zalrotro.sehrmobil.R;

public class LocationServiceStart extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_service_start);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utilities.checkAndInitLocationService();
		finish();
	}
}
