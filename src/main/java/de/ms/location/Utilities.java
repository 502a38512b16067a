package de.ms.location;

import android.content.Context;
import android.content.Intent;

import de.ms.location.locationtools.PTNMELocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide access to the context, the location history database and the location service.
 */
public class Utilities {

	private static Context context;
	private static LocationDataAdapter dataAdapter;

	/**
	 * Set by the Application on start; a new context drops the adapter opened with the old one.
	 */
	public static synchronized void setContext(Context appContext) {
		// The old adapter was opened with the old context; dropping it makes openDBConnection
		// reopen with the new one.
		if (dataAdapter != null) {
			dataAdapter.close();
			dataAdapter = null;
		}
		context = appContext;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Opens the database on first use and returns the one adapter.
	 */
	public static synchronized LocationDataAdapter openDBConnection() {
		// Needs setContext first, since the helper is built from context.
		if (dataAdapter == null) {
			dataAdapter = new LocationDataAdapter(context);
			dataAdapter.open();
		}
		return dataAdapter;
	}

	public static LocationDataAdapter getDataAdapter() {
		return openDBConnection();
	}

	public static synchronized boolean isDbOpen() {
		return dataAdapter != null && dataAdapter.isOpen();
	}

	/**
	 * Starts the location service unless it already runs.
	 */
	public static void checkAndInitLocationService() {
		// service is set in its onCreate; starting a running service creates no second instance,
		// only another onStartCommand.
		if (PTNMELocationManager.getService() == null) {
			context.startService(new Intent(context, PTNMELocationManager.class));
		}
	}

	/**
	 * Local time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String convertTime(long time) {
		// Uses the device time zone; Locale.GERMANY only fixes the digits.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date(time));
	}
}
