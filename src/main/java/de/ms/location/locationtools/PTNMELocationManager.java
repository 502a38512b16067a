package de.ms.location.locationtools;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;

import de.ms.location.Utilities;
import de.taldavel.Constants;
import de.taldavel.DetectedActivitiesIntentService;
import de.taldavel.TrackService;

/**
 * The location service: records every GPS fix in the location history, at the normal interval or,
 * while travelling by vehicle, at the fast one, and asks for activity recognition updates.
 */
public class PTNMELocationManager extends Service implements LocationListener {

	/**
	 * Minimum time between GPS fixes: 60000 ms is one minute, 10000 ms is ten seconds.
	 */
	public static final long NORMAL_INTERVAL = 60 * 1000;
	public static final long FAST_INTERVAL = 10 * 1000;

	private static PTNMELocationManager service;

	private LocationManager locationManager;
	private PendingIntent activityIntent;

	/**
	 * The running service, or null when it does not run.
	 */
	public static PTNMELocationManager getService() {
		return service;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		setNormalInterval();
		// Results arrive as intents for DetectedActivitiesIntentService.
		activityIntent = PendingIntent.getService(this, 0,
				new Intent(this, DetectedActivitiesIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// The same PendingIntent is kept so that removeActivityUpdates in onDestroy matches this
		// request.
		ActivityRecognition.getClient(this).requestActivityUpdates(Constants.DETECTION_INTERVAL_IN_MILLISECONDS, activityIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts the service after killing it, then with a null intent, which is not
		// read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		ActivityRecognition.getClient(this).removeActivityUpdates(activityIntent);
		service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setFastInterval() {
		requestUpdates(FAST_INTERVAL);
	}

	public void setNormalInterval() {
		requestUpdates(NORMAL_INTERVAL);
	}

	/**
	 * Replaces the running request; callbacks come on the main thread whoever calls this.
	 */
	private synchronized void requestUpdates(long interval) {
		// Removing first keeps a single request; synchronized stops two callers from interleaving
		// remove and request.
		locationManager.removeUpdates(this);
		// A minimum distance of 0 delivers every fix, however little the device moved.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this, Looper.getMainLooper());
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stores the fix's own time, not the clock. Degrees are rounded to microdegrees, e.g.
		// 50.87551249 becomes 50875512.
		Utilities.openDBConnection().save2LocationHistory(location.getTime(),
				(int) Math.round(location.getLatitude() * 1000000), (int) Math.round(location.getLongitude() * 1000000));
		// TrackService keeps itself to one run an hour.
		startService(new Intent(this, TrackService.class));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
