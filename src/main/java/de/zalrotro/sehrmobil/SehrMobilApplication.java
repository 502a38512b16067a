package de.zalrotro.sehrmobil;

import android.app.Application;

import de.ms.location.Utilities;

/**
 * Gives Utilities (location history, location service) the app context on start.
 */
public class SehrMobilApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity or service starts, so Utilities has a context in time.
		Utilities.setContext(getApplicationContext());
	}
}
