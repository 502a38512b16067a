/*
 * Robolectric tests of the background jobs. They cover the launcher entry that starts the location
 * service, incoming locations written to history, activity recognition results that switch the GPS
 * request interval, and TrackService turning history into stored trips with a notification. The
 * static helpers yesterdayMorning and fix are also used by TrackRulesTest. Instance fields reach
 * the app's preferences and notification manager, so tests can seed the user name and read posted
 * notifications. location holds a built service, and the @After hook destroys it.
 */
package de.taldavel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.ms.location.LocationDataAdapter;
import de.ms.location.Utilities;
import de.ms.location.locationtools.PTNMELocationManager;
import de.ms.location.locationtools.UserLocation;
import de.zalrotro.sehrmobil.ui.BaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

	/**
	 * One day in milliseconds.
	 */
	static final long DAY = 86400000;
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
	ServiceController<PTNMELocationManager> location;

	/** 08:00 yesterday, local time, as TrackManager counts days. */
	static long yesterdayMorning() {
		// Integer division floors the current UTC time to UTC midnight. getTimezoneOffset gives
		// minutes and is negative east of UTC: at UTC+1 it gives -60, which moves the value one
		// hour back to local midnight. One day is then taken off and eight hours are added.
		return (new Date().getTime() / DAY) * DAY + 60000L * new Date().getTimezoneOffset() - DAY + 8 * 3600000;
	}

	static void fix(long time, int lat) {
		// The longitude is fixed, so a sample differs from another only by latitude.
		Utilities.openDBConnection().save2LocationHistory(time, lat, 13400000);
	}

	@After
	public void stopLocationService() {
		// location stays null in tests that never build the service.
		if (location != null) location.destroy();
	}

	String startedService() {
		// getNextStartedService removes the intent it returns, so each call sees the next queued
		// start, or null when none is left.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	long gpsInterval() {
		// Reads the interval of the first GPS request the service registered with the location
		// manager.
		return shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
	}

	/** Starts the package's launcher entry that is not BaseActivity, as the launcher does. */
	Activity startRecordingFromLauncher() throws ClassNotFoundException {
		// setPackage limits the launcher query to this app's own entries.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (!entry.activityInfo.name.equals(BaseActivity.class.getName())) {
				Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
				// setup drives the activity through create, start and resume, as a real launch
				// would.
				return Robolectric.buildActivity(type, main.setClassName(app, entry.activityInfo.name)).setup().get();
			}
		}
		// Returns null when the package has no other launcher entry.
		return null;
	}

	@Test
	public void launcherEntryStartsLocationServiceOnceAndCloses() throws Exception {
		Activity activity = startRecordingFromLauncher();
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PTNMELocationManager.class.getName(), started.getComponent().getClassName());
		// The service is built from the intent the activity queued, so it starts as the system
		// would start it.
		location = Robolectric.buildService(PTNMELocationManager.class, started).create();
		assertSame(location.get(), PTNMELocationManager.getService());

		// The service is already running and getService returns it, so a second launch queues no
		// further start.
		startRecordingFromLauncher();
		assertNull(startedService());
	}

	@Test
	public void fixesLandInHistoryAndStartTrackService() {
		location = Robolectric.buildService(PTNMELocationManager.class).create();
		assertSame(location.get(), PTNMELocationManager.getService());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.520008);
		fix.setLongitude(13.404954);
		// The sample time is 5000 ms, so the read from 4999 to 5001, with both ends excluded,
		// finds only this sample.
		fix.setTime(5000);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Idling the main looper delivers the simulated location to the service's listener.
		shadowOf(getMainLooper()).idle();

		List<UserLocation> history = Utilities.getDataAdapter().getAllHistoryLocs(4999, 5001, false);
		assertEquals(1, history.size());
		// Degrees are stored as millionths: 52.520008 becomes 52520008.
		assertEquals(52520008, history.get(0).getLoc().lat);
		assertEquals(13404954, history.get(0).getLoc().lon);
		assertEquals(TrackService.class.getName(), startedService());
	}

	static void detect(int... typeAndConfidence) {
		List<DetectedActivity> activities = new ArrayList<>();
		// Arguments come in pairs of type and confidence.
		for (int i = 0; i < typeAndConfidence.length; i += 2) {
			activities.add(new DetectedActivity(typeAndConfidence[i], typeAndConfidence[i + 1]));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectedActivitiesIntentService.class);
		// Packs the result into the intent the way Play services delivers it, so the service's own
		// parsing runs.
		intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(
				new ActivityRecognitionResult(activities, new Date().getTime(), SystemClock.elapsedRealtime())));
		// handleIntent runs the service's work synchronously on the test thread.
		Robolectric.buildIntentService(DetectedActivitiesIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void activityResultsSwitchIntervalAndWriteHistory() {
		location = Robolectric.buildService(PTNMELocationManager.class).create();
		assertEquals(PTNMELocationManager.NORMAL_INTERVAL, gpsInterval());

		// A vehicle at 80 switches to the fast interval, and STILL at 90 switches back. A vehicle
		// at 50 leaves the normal interval, and the history below shows it is not stored either.
		detect(DetectedActivity.IN_VEHICLE, 80, DetectedActivity.STILL, 20);
		assertEquals(PTNMELocationManager.FAST_INTERVAL, gpsInterval());
		detect(DetectedActivity.STILL, 90);
		assertEquals(PTNMELocationManager.NORMAL_INTERVAL, gpsInterval());
		detect(DetectedActivity.IN_VEHICLE, 50);
		assertEquals(PTNMELocationManager.NORMAL_INTERVAL, gpsInterval());

		List<UserActivity> history = Utilities.getDataAdapter().getAllActivityLocs(0, Long.MAX_VALUE, false);
		assertEquals(2, history.size());
		assertEquals(DetectedActivity.IN_VEHICLE, history.get(0).getMode());
		assertEquals(DetectedActivity.STILL, history.get(1).getMode());
	}

	String runTrackService() {
		Robolectric.buildIntentService(TrackService.class, new Intent(app, TrackService.class)).create().handleIntent();
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		// Returns the title of the first posted notification, or null when nothing was posted.
		return posted.isEmpty() ? null : shadowOf(posted.get(0)).getContentTitle().toString();
	}

	@Test
	public void trackServiceStoresTripsNotifiesAndSyncs() {
		// A user name is set because, without one, the service does nothing, as the last test
		// shows.
		prefs.edit().putString("sm_username", "Max Muster@Example.de").commit();
		long t = yesterdayMorning();
		fix(t, 52500000);
		fix(t + 60000, 52510000);
		// The 30-minute pause moves only 100 millionths of a degree, so the samples split into two
		// trips.
		fix(t + 1800000, 52510100);
		fix(t + 1860000, 52520000);

		assertEquals("Neue Fahrten erkannt.", runTrackService());
		LocationDataAdapter db = Utilities.getDataAdapter();
		List<Track> tracks = db.getAllTracks(false, false);
		assertEquals(2, tracks.size());
		assertEquals(t, tracks.get(0).getStartTime());
		assertEquals(t + 1860000, tracks.get(1).getEndTime());
		// Idling runs the main-thread part of the upload. After it, no trip is left marked as
		// local.
		shadowOf(getMainLooper()).idle();
		assertTrue(db.getAllLocalTracks(false).isEmpty());
	}

	@Test
	public void trackServiceWithoutTripsNotifiesOnceAnHour() {
		prefs.edit().putString("sm_username", "max@example.de").commit();
		assertEquals("Leider wurden keine neuen Fahrten erkannt.", runTrackService());
		// Clearing the notifications lets a second notification from the next run be seen. The
		// next run posts none because it falls within the same hour.
		nm.cancelAll();
		assertNull(runTrackService());
	}

	@Test
	public void trackServiceWithoutUserNameDoesNothing() {
		fix(yesterdayMorning(), 52500000);
		fix(yesterdayMorning() + 60000, 52510000);
		assertNull(runTrackService());
		assertTrue(Utilities.getDataAdapter().getAllTracks(false, false).isEmpty());
		// A run without a user name does not record the time of the last run.
		assertFalse(prefs.contains("lastTimeTracks"));
	}
}
