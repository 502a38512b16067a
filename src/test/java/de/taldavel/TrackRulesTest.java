/*
 * Robolectric tests of trip detection and storage. They write location samples and activity
 * samples through the data adapter, then check how TrackManager splits them into trips, gives each
 * a mode, measures kilometres and merges trips when storing them. Coordinates are integers in
 * millionths of a degree. Every sample shares one longitude, so distances follow from latitude
 * alone.
 */
package de.taldavel;

import static org.junit.Assert.*;

import com.google.android.gms.location.DetectedActivity;

import de.ms.location.LocationDataAdapter;
import de.ms.location.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

	/**
	 * One minute in milliseconds, so samples can sit at whole-minute offsets from the start time.
	 */
	static final long MIN = 60000;

	/**
	 * Joins the trips' mode names in list order, so one assertEquals checks a whole sequence.
	 */
	static String modes(List<Track> tracks) {
		List<String> modes = new ArrayList<>();
		for (Track t : tracks) modes.add(t.getMode());
		return modes.toString();
	}

	@Test
	public void tripsSplitByDistanceMergedByModeAndMeasured() {
		LocationDataAdapter db = Utilities.openDBConnection();
		long t = TripJobsTest.yesterdayMorning();
		// 0.01 degree of latitude is 1.111 km; the fix at 20 min stands still (11 m)
		int[][] fixes = { {0, 52500000}, {1, 52510000}, {2, 52520000}, {20, 52520100}, {21, 52530000},
				{22, 52540000}, {24, 52540100}, {25, 52550000} };
		// Each row is a minute offset and a latitude, stored through TripJobsTest.fix.
		for (int[] f : fixes) TripJobsTest.fix(t + f[0] * MIN, f[1]);
		// Both activity samples fall half a minute after the samples at 20 and 21 minutes, around
		// the pause.
		db.save2ActivityHistory(new DetectedActivity(DetectedActivity.WALKING, 90), t + 20 * MIN + 30000);
		db.save2ActivityHistory(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), t + 21 * MIN + 30000);

		// adjacent legs of one mode join, a pause under 50 m or a change of mode splits
		List<Track> trips = TrackManager.getTracks(4, 2);
		assertEquals("[Auto, zu Fuß, Auto, Auto]", modes(trips));
		assertEquals(t, trips.get(0).getStartTime());
		assertEquals(t + 2 * MIN, trips.get(0).getEndTime());
		assertEquals(2.22, trips.get(0).getKilometers(), 0);
		// Worked number: the second trip runs from 52520100 to 52530000, which is 9900 millionths
		// of a degree, about 1.1 km.
		assertEquals(1.1, trips.get(1).getKilometers(), 0);
		assertEquals(t + 22 * MIN, trips.get(2).getEndTime());
		// Two identical points measure exactly zero.
		assertEquals(0, TrackManager.calculateKilometer(52500000, 13400000, 52500000, 13400000), 0);

		// stored: trips of one mode at most 5 minutes apart are combined
		assertTrue(TrackManager.addTracksToDB(4));
		List<Track> stored = db.getAllTracks(false, false);
		// Four detected trips become three stored ones. The last stored trip, from minute 21 to
		// 25, shows that the last two vehicle trips were joined: 1.111 + 0.011 + 1.099 km gives
		// 2.22.
		assertEquals("[Auto, zu Fuß, Auto]", modes(stored));
		assertEquals(t + 21 * MIN, stored.get(2).getStartTime());
		assertEquals(t + 25 * MIN, stored.get(2).getEndTime());
		assertEquals(2.22, stored.get(2).getKilometers(), 0);

		// a new trip takes the mode of stored trips that start or end nearby
		db.updateMode(t, t + 2 * MIN, "Bus");
		assertEquals("Bus", TrackManager.getTracks(4, 2).get(0).getMode());
	}

	@Test
	public void cleanActivityListSmoothsStoredHistory() {
		LocationDataAdapter db = Utilities.openDBConnection();
		// These are raw activity type codes, one millisecond apart. changeUserAct rewrites them in
		// place. The lone 1 between two 3s becomes 3, and the two 7s become 2.
		int[] modes = { 3, 1, 3, 7, 7, 8 };
		for (int i = 0; i < modes.length; i++) db.save2ActivityHistory(new DetectedActivity(modes[i], 90), 1000 + i);
		db.changeUserAct();
		List<Integer> cleaned = new ArrayList<>();
		for (UserActivity a : db.getAllActivityLocs(0, 2000, false)) cleaned.add(a.getMode());
		assertEquals(Arrays.asList(3, 3, 3, 2, 2, 8), cleaned);

		// A list with one element keeps its mode.
		List<UserActivity> single = new ArrayList<>(Arrays.asList(new UserActivity(1, 7)));
		assertEquals(7, UserActivity.cleanActivityList(single).get(0).getMode());
	}

	@Test
	public void historyAndTrackStoreRules() {
		LocationDataAdapter db = Utilities.openDBConnection();
		TripJobsTest.fix(1000, 52500000);
		TripJobsTest.fix(2000, 52510000);
		TripJobsTest.fix(3000, 52520000);
		// reads exclude their ends; newest first gives the last fix at or before a time
		assertEquals(1, db.getAllHistoryLocs(1000, 3000, false).size());
		// For 2500, the latest sample at or before it is at 2000. For 500 no earlier sample
		// exists, so 500 comes back unchanged.
		assertEquals(2000, TrackManager.getCorrectTimestamp(2500));
		assertEquals(500, TrackManager.getCorrectTimestamp(500));

		db.save2TrackHistory(1000, 2000, "Bus", 1.11);
		db.save2TrackHistory(1000, 2000, "Bus", 1.11);
		db.save2TrackHistory(2000, 3000, "Zug", 1.11);
		// This removes the repeated Bus row, so two trips remain.
		db.deleteDublicateTracks();
		db.setTrackChecked(true, 2000, 3000);
		TrackManager.setTracksUpdated(1000, 2000);
		List<Track> tracks = db.getAllTracks(false, false);
		assertEquals("[Bus, Zug]", modes(tracks));
		assertFalse(tracks.get(0).isChecked());
		assertTrue(tracks.get(1).isChecked());
		assertEquals("[Zug]", modes(db.getAllLocalTracks(false)));
	}

	@Test
	public void bikeTripFromTwoDaysAgoKeepsModeAndStandStillMeasuresZero() {
		LocationDataAdapter db = Utilities.openDBConnection();
		// Two days before yesterday's date, at 08:00 local time.
		long t = TripJobsTest.yesterdayMorning() - TripJobsTest.DAY;
		TripJobsTest.fix(t, 52500000);
		TripJobsTest.fix(t + MIN, 52510000);
		TripJobsTest.fix(t + 2 * MIN, 52520000);
		db.save2ActivityHistory(new DetectedActivity(DetectedActivity.ON_BICYCLE, 90), t + 30000);

		// three days back reach the day before yesterday; the leg without activity joins the ride
		List<Track> trips = TrackManager.getTracks(4, 3);
		assertEquals("[Fahrrad]", modes(trips));
		assertEquals(t + 2 * MIN, trips.get(0).getEndTime());

		// fixes 7 cm apart, then 1.11 km north
		db.save2LocationHistory(t + 10 * MIN, 50675785, 5085157);
		db.save2LocationHistory(t + 11 * MIN, 50675785, 5085158);
		db.save2LocationHistory(t + 12 * MIN, 50685785, 5085158);
		// The overload taking two times measures the samples stored between them. The 7 cm step
		// adds nothing, and the 0.01 degree step gives 1.11.
		assertEquals(1.11, TrackManager.calculateKilometer(t + 10 * MIN, t + 12 * MIN), 0);
		assertEquals(0, TrackManager.calculateKilometer(50675785, 5085157, 50675785, 5085158), 0);
	}
}
