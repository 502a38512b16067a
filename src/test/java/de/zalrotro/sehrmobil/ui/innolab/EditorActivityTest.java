/*
 * Robolectric tests for the trip editor, which lists recorded trips by year, month and day, draws
 * a tapped trip on a map, and lets the user change a trip's mode, times and tick, delete it, merge
 * two trips by dragging, split one by pinching and add one from the day's fixes. Each change is
 * checked in three places: the local database behind Utilities.getDataAdapter(), the tracks the
 * EldaVik client keeps in its static store for the test user (read by reflection), and the rows on
 * screen. setUp() clears that store, stores a user name and seeds one-minute fixes and four trips.
 */
package de.zalrotro.sehrmobil.ui.innolab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldavik.android.EldaVik;
import com.eldavik.android.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.ms.location.Utilities;
import de.taldavel.Track;
import de.taldavel.TrackManager;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.BaseActivity;

/**
 * Uses the spinner shadow from this package, since the mode spinners' listener sets their
 * selection itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSpinnerShadow.class)
public class EditorActivityTest {
	/**
	 * DAY is local midnight of 14 May 2024 in the default time zone, as java.sql.Date.valueOf
	 * computes it. All times below are offsets from it in minutes.
	 */
	static final long M = 60000, DAY = java.sql.Date.valueOf("2024-05-14").getTime();
	static final long A = DAY + 600 * M, B = A + 33 * M, C = DAY + 900 * M; // 10:00, 10:33, 15:00
	/**
	 * The form under which the backend stores the test user's trips. setUp stores the name with a
	 * leading space and capitals, so the lookups under this form succeed only once the editor has
	 * normalized it.
	 */
	static final String MAIL = "test.user@example.org";

	EditorActivity a;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** one fix a minute from..to, moving north */
	static void fixes(long from, long to) {
		// Latitude rises 1000 per minute since DAY while longitude stays fixed. The fix at 10:33,
		// minute 633, has 50633000, which the map shows as 50.633. Both ends are included, so
		// 10:33 to 11:00 gives 28 fixes.
		for (long t = from; t <= to; t += M)
			Utilities.getDataAdapter().save2LocationHistory(t, 50000000 + (int) ((t - DAY) / M) * 1000, 8000000);
	}

	/**
	 * Stores a trip with the kilometers TrackManager computes for its span.
	 */
	static void trip(long s, long e, String mode) {
		Utilities.getDataAdapter().save2TrackHistory(s, e, mode, TrackManager.calculateKilometer(s, e));
	}

	/**
	 * Reads, by reflection, a field declared on the object's own class, not on a superclass.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** what the backend stand-in keeps for the test user, by start time */
	@SuppressWarnings("unchecked")
	static TreeMap<Long, JsonObject> server() throws Exception {
		// The store is keyed by the name tracks, then by user, then by start time. A user with no
		// trips gives an empty map.
		Map<String, Map<String, TreeMap<Long, JsonObject>>> s = (Map) field(EldaVik.getDefault(), "store");
		TreeMap<Long, JsonObject> t = s.get("tracks").get(MAIL);
		return t == null ? new TreeMap<Long, JsonObject>() : t;
	}

	/**
	 * Every track in the local database. The checks below show it ordered by start time, so the
	 * 2023 trip comes first.
	 */
	static List<Track> db() {
		return Utilities.getDataAdapter().getAllTracks(false, false);
	}

	/**
	 * One entry per track, written as start-end in HH:mm followed by the mode and a semicolon.
	 * Characters 11 to 16 of convertTime's text are taken as the clock time.
	 */
	static String starts(List<Track> ts) {
		StringBuilder sb = new StringBuilder();
		for (Track t : ts) sb.append(Utilities.convertTime(t.getStartTime()).substring(11, 16)).append('-')
				.append(Utilities.convertTime(t.getEndTime()).substring(11, 16)).append(' ').append(t.getMode()).append(';');
		return sb.toString();
	}

	@Before
	public void setUp() throws Exception {
		((Map<?, ?>) field(EldaVik.getDefault(), "store")).clear(); // the stand-in outlives a test
		// The name carries a leading space and capitals; see MAIL.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sm_username", " Test.User@Example.org").commit();
		// Fixes from 09:50 to 11:10 and from 14:50 to 15:30 cover the three trips of 14 May with
		// ten minutes to spare before each. The add check relies on this for its 09:50 start.
		fixes(A - 10 * M, A + 70 * M);
		fixes(C - 10 * M, C + 30 * M);
		trip(A, A + 30 * M, "Auto");
		trip(B, B + 27 * M, "Auto");
		trip(C, C + 20 * M, "Bus");
		// A trip in December 2023 gives the year list a second year and is the first entry in
		// db().
		long old = java.sql.Date.valueOf("2023-12-03").getTime() + 600 * M;
		fixes(old, old + 5 * M);
		trip(old, old + 5 * M, "Zug");
	}

	/**
	 * Builds and resumes the editor, then idles so that the login and sync it starts have finished
	 * before any assertion.
	 */
	EditorActivity start() {
		a = Robolectric.buildActivity(EditorActivity.class).setup().get();
		idle();
		return a;
	}

	/**
	 * The rows currently in the item container, headers included.
	 */
	List<View> items() {
		ViewGroup c = (ViewGroup) a.findViewById(R.id.itemContainer);
		List<View> l = new ArrayList<>();
		for (int i = 0; i < c.getChildCount(); i++) l.add(c.getChildAt(i));
		return l;
	}

	List<String> texts(int id) {
		List<String> l = new ArrayList<>();
		for (View v : items()) {
			View t = v.findViewById(id);
			if (t != null) l.add(((TextView) t).getText().toString());
		}
		return l;
	}

	/**
	 * Returns the first row whose view with this id has text starting with text. Otherwise the
	 * error lists what was there instead.
	 */
	View item(int id, String text) {
		for (View v : items()) {
			View t = v.findViewById(id);
			if (t != null && ((TextView) t).getText().toString().startsWith(text)) return v;
		}
		throw new AssertionError(text + " not in " + texts(id));
	}

	void click(View v, int id) {
		v.findViewById(id).performClick();
		idle();
	}

	/** years -> months -> days -> 14.05.2024 */
	void openDay() {
		click(item(R.id.txtChooser, "2024"), R.id.frameChooser);
		click(item(R.id.txtChooser, "Mai 2024"), R.id.frameChooser);
		click(item(R.id.txtChooser, "14.05.2024"), R.id.frameChooser);
	}

	View row(String time) {
		return item(R.id.textViewTime, time);
	}

	@Test
	public void loginSyncsThenYearsMonthsDaysAndADay() throws Exception {
		start();
		// the login ran and the sync kept every local trip on the backend, marked updated here
		assertEquals(4, server().size());
		// Modes are sent as codes: Bus becomes bus here, while below Auto becomes car and zu Fuß
		// becomes on_foot.
		assertEquals("bus", server().get(C).get("mode"));
		assertTrue(Utilities.getDataAdapter().getAllLocalTracks(false).isEmpty());

		// 2024 has trips only in May, so a single month is listed, yet May still lists all 31
		// days.
		assertEquals("[2023, 2024]", texts(R.id.txtChooser).toString());
		click(item(R.id.txtChooser, "2024"), R.id.frameChooser);
		assertEquals("[Mai 2024]", texts(R.id.txtChooser).toString());
		click(item(R.id.txtChooser, "Mai 2024"), R.id.frameChooser);
		List<String> days = texts(R.id.txtChooser);
		assertEquals(31, days.size());
		// the calendar month, not the zero-based one
		assertEquals("01.05.2024", days.get(0));
		assertEquals("31.05.2024", days.get(30));
		// unchecked trips on the 14th: no tick there
		assertEquals(View.GONE, item(R.id.txtChooser, "14.05.2024").findViewById(R.id.imgCheckBox).getVisibility());
		// A day without trips shows the tick.
		assertEquals(View.VISIBLE, item(R.id.txtChooser, "13.05.2024").findViewById(R.id.imgCheckBox).getVisibility());

		click(item(R.id.txtChooser, "14.05.2024"), R.id.frameChooser);
		// The day header names the weekday. The rows are that day's three trips, without the 2023
		// trip.
		assertEquals("[Dienstag, 14.05.2024]", texts(R.id.txtDay).toString());
		assertEquals("[10:00-10:30, 10:33-11:00, 15:00-15:20]", texts(R.id.textViewTime).toString());
		assertEquals("Bus", ((Spinner) row("15:00").findViewById(R.id.spinnerModal)).getSelectedItem());
		assertNotNull(a.findViewById(R.id.buttonUpload));

		// back: days, months, years, then the activity ends
		a.onBackPressed();
		idle();
		assertEquals(31, texts(R.id.txtChooser).size());
		a.onBackPressed();
		idle();
		a.onBackPressed();
		idle();
		assertEquals("[2023, 2024]", texts(R.id.txtChooser).toString());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/**
	 * A down and an up 50 ms apart land on the row frame, then the clock advances 500 ms so that
	 * tap handling posted with a delay has run.
	 */
	void tap(String time) {
		View frame = row(time).findViewById(R.id.frame);
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void tapDrawsTripOnMap() throws Exception {
		trip(C + 60 * M, C + 70 * M, "Auto"); // no fixes in its span, as a trip added by hand
		start();
		openDay();
		tap("10:33");
		// The map fragment's map object keeps its polylines, markers and camera as fields, which
		// are read here by reflection.
		Object map = field(a.getFragmentManager().findFragmentById(R.id.map), "map");
		List<?> lines = (List<?>) field(map, "polylines");
		assertEquals(1, lines.size());
		// 10:33 to 11:00 with one fix a minute gives 28 points. The start and end markers sit at
		// 50.633 and 50.66, and the camera is fitted to them with a padding of 50.
		assertEquals(28, ((List<?>) field(lines.get(0), "points")).size());
		assertEquals("[Start(50.633,8.0), Ziel(50.66,8.0)]", field(map, "markers").toString());
		assertEquals("(50.633,8.0)-(50.66,8.0) padding 50", field(map, "camera").toString());
		// the trip without fixes clears the map
		tap("16:00");
		// The same list object is emptied for a trip without fixes.
		assertTrue(lines.isEmpty());
		assertEquals("[]", field(map, "markers").toString());
	}

	@Test
	public void modeEditDeleteReachBackendAndDatabase() throws Exception {
		start();
		openDay();
		// mode
		((Spinner) row("10:00").findViewById(R.id.spinnerModal)).setSelection(9); // zu Fuß
		idle();
		// The database keeps the display name, while the backend gets the code on_foot, and the
		// row still shows the new choice.
		assertEquals("10:00-10:05 Zug;10:00-10:30 zu Fuß;10:33-11:00 Auto;15:00-15:20 Bus;", starts(db()));
		assertEquals("on_foot", server().get(A).get("mode"));
		assertEquals("zu Fuß", ((Spinner) row("10:00").findViewById(R.id.spinnerModal)).getSelectedItem());

		// tick
		row("15:00").findViewById(R.id.checkBox).performClick();
		// Index 3 is the 15:00 trip, after the 2023 trip and the two morning ones.
		assertTrue(db().get(3).isChecked());

		// times: start one fix later, end one fix earlier
		click(row("10:33"), R.id.imgbtnedit);
		// Edit mode starts at the trip's start. btnFwd moves one fix later, switchTime moves to
		// the end, and btnBack moves one fix earlier, from 11:00 to 10:59.
		TextView time = (TextView) a.findViewById(R.id.txtSplitTime);
		assertEquals("10:33", time.getText().toString());
		click(a.findViewById(R.id.itemContainer), R.id.btnFwd);
		assertEquals("10:34", time.getText().toString());
		a.findViewById(R.id.switchTime).performClick();
		click(a.findViewById(R.id.itemContainer), R.id.btnBack);
		assertEquals("10:59", time.getText().toString());
		// btnSplit applies the new span. On the backend, which is keyed by start time, the entry
		// at 10:33 is gone and a new one at 10:34 ends at 10:59, B plus 26 minutes.
		click(a.findViewById(R.id.itemContainer), R.id.btnSplit);
		assertEquals("10:00-10:05 Zug;10:00-10:30 zu Fuß;10:34-10:59 Auto;15:00-15:20 Bus;", starts(db()));
		assertFalse(server().containsKey(B));
		assertEquals(B + 26 * M, time(server().get(B + M), "endtime"));
		assertEquals("[10:00-10:30, 10:34-10:59, 15:00-15:20]", texts(R.id.textViewTime).toString());

		// delete
		click(row("15:00"), R.id.imgbtndelete);
		// Deleting the 15:00 trip leaves three tracks locally, the 2023 one included, and removes
		// C from the backend.
		assertEquals(3, db().size());
		assertFalse(server().containsKey(C));
		assertEquals("[10:00-10:30, 10:34-10:59]", texts(R.id.textViewTime).toString());
	}

	/**
	 * Backend values are numbers of unspecified type, so they are read through Number as long.
	 */
	static long time(JsonObject o, String key) {
		return ((Number) o.get(key)).longValue();
	}

	/** drags the trip from..to (packed as its long press does) onto the row 'onto' */
	void drop(long from, long to, String onto) {
		// The first clip item is the start time and the second the end, both as decimal text.
		ClipData data = ClipData.newPlainText("starttime", from + "");
		data.addItem(new ClipData.Item(to + ""));
		View frame = row(onto).findViewById(R.id.frame);
		// DRAG_STARTED and then DROP are delivered to the target row's frame. Each event comes
		// empty from DragEvent's hidden obtain() and has its action and clip data set by
		// reflection.
		for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
			DragEvent e = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
			ReflectionHelpers.setField(e, "mAction", action);
			ReflectionHelpers.setField(e, "mClipData", data);
			frame.dispatchDragEvent(e);
		}
		idle();
	}

	/**
	 * Two fingers land 100 px apart and then move to 400 px apart, so the span between them grows
	 * fourfold.
	 */
	void pinch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, 100));
		v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
		v.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 2, 400));
		idle();
	}

	/** n fingers, the two span apart */
	static MotionEvent touch(long t, int action, int n, float span) {
		// Pointer 0 sits span/2 left of x 250 and any other pointer span/2 right of it, all at y
		// 20. With a span of 100 the two fingers are at 200 and 300.
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = 250 + (i == 0 ? -span : span) / 2;
			pc[i].y = 20;
		}
		// The event uses x and y precision 1, no edge flags and the touchscreen source.
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void splitCombineAndAddReachBackendAndDatabase() throws Exception {
		start();
		openDay();
		// combine: 10:00-10:30 dropped on 10:33-11:00 (three minutes apart); 15:00 is too far
		drop(A, A + 30 * M, "15:00");
		assertEquals(3, texts(R.id.textViewTime).size());
		drop(A, A + 30 * M, "10:33");
		assertEquals("[10:00-11:00, 15:00-15:20]", texts(R.id.textViewTime).toString());
		// The merged trip keeps the first trip's start as its key and ends at 11:00, and B is gone
		// from the backend.
		assertEquals(A + 60 * M, time(server().get(A), "endtime"));
		assertFalse(server().containsKey(B));

		// split: a pinch on the row, then the middle fix and one fix later
		pinch(row("10:00").findViewById(R.id.frame));
		TextView time = (TextView) a.findViewById(R.id.txtSplitTime);
		// The split point starts at the middle fix of 10:00 to 11:00, which is 10:30; one step
		// forward gives 10:31.
		assertEquals("10:30", time.getText().toString());
		click(a.findViewById(R.id.itemContainer), R.id.btnFwd);
		assertEquals("10:31", time.getText().toString());
		click(a.findViewById(R.id.itemContainer), R.id.btnSplit);
		assertEquals("[10:00-10:31, 10:31-11:00, 15:00-15:20]", texts(R.id.textViewTime).toString());
		// The first part keeps key A and ends at 10:31; the second is stored under 10:31 and ends
		// at 11:00.
		assertEquals(A + 31 * M, time(server().get(A), "endtime"));
		assertEquals(A + 60 * M, time(server().get(A + 31 * M), "endtime"));

		// add: the day's first stretch before the first trip, 09:50-10:00
		click(items().get(0), R.id.btnAddTrack);
		// The proposed trip starts at the day's first fix, 09:50, and ends at the first trip's
		// start.
		assertEquals("09:50", ((TextView) a.findViewById(R.id.txtSplitTime)).getText().toString());
		click(a.findViewById(R.id.itemContainer), R.id.btnSplit);
		assertEquals("10:00-10:05 Zug;09:50-10:00 Auto;10:00-10:31 Auto;10:31-11:00 Auto;15:00-15:20 Bus;", starts(db()));
		assertEquals(A, time(server().get(A - 10 * M), "endtime"));
		// saved as a document, then synced as the day's one local trip
		assertEquals("car", server().get(A - 10 * M).get("mode"));
		// Eleven fixes from 09:50 to 10:00 climb 0.01 degrees of latitude, about 1.11 km.
		assertEquals(1.11, ((Number) server().get(A - 10 * M).get("kilometer")).doubleValue(), 0.01);
	}

	@Test
	public void uploadButtonMarksTheDaysTripsUpdated() throws Exception {
		start();
		// A trip recorded after start() has run its sync is local only; it is the one counted
		// before the upload.
		fixes(C + 120 * M, C + 130 * M);
		trip(C + 120 * M, C + 130 * M, "Bus"); // recorded after the sync
		openDay();
		assertEquals(1, Utilities.getDataAdapter().getAllLocalTracks(false).size());
		click(a.findViewById(R.id.itemContainer), R.id.buttonUpload);
		assertTrue(Utilities.getDataAdapter().getAllLocalTracks(false).isEmpty());
		// the day now shows its header only, without trips or upload button
		assertTrue(texts(R.id.textViewTime).isEmpty());
		assertEquals(1, texts(R.id.txtDay).size());
		assertNull(a.findViewById(R.id.buttonUpload));
	}

	@Test
	public void backendRefusingRunsEachFailurePath() throws Exception {
		start();
		openDay();
		// Setting the client's user field to null makes each backend call below fail.
		Field f = EldaVik.class.getDeclaredField("user");
		f.setAccessible(true);
		f.set(EldaVik.getDefault(), null);
		String before = starts(db());

		((Spinner) row("10:00").findViewById(R.id.spinnerModal)).setSelection(6);
		idle();
		assertEquals("Fehler beim Ändern. Bitte versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());
		// Resetting clears the recorded toast, so the identical message checked after the split
		// must come from the split itself.
		ShadowToast.reset();
		click(row("10:33"), R.id.imgbtnedit);
		click(a.findViewById(R.id.itemContainer), R.id.btnFwd);
		click(a.findViewById(R.id.itemContainer), R.id.btnSplit);
		assertEquals("Fehler beim Ändern. Bitte versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());
		click(row("15:00"), R.id.imgbtndelete);
		assertEquals("Fehler beim Löschen. Bitte versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());
		drop(A, A + 30 * M, "10:33");
		assertEquals("Fehler beim Verbinden. Bitte versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());
		// A pinch on the 15:00 row opens splitting, whose confirmation then fails.
		pinch(row("15:00").findViewById(R.id.frame));
		click(a.findViewById(R.id.itemContainer), R.id.btnSplit);
		assertEquals("Fehler beim Trennen. Bitte versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());
		// nothing changed locally, and the list is back
		assertEquals(before, starts(db()));
		assertEquals(3, texts(R.id.textViewTime).size());
		assertFalse(a.isFinishing());

		// adding keeps the trip locally, but the failed upload ends the editor
		click(items().get(0), R.id.btnAddTrack);
		click(a.findViewById(R.id.itemContainer), R.id.btnSplit);
		assertEquals("Bitte versuchen Sie es erneut.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// The four trips from setUp plus the added one remain in the local database.
		assertEquals(4 + 1, db().size());
	}

	@Test
	public void withoutUserNameHelpOpensAndLeadsHome() {
		// Without a stored user name the editor opens its help screen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("sm_username").commit();
		start();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(EditorHelpActivity.class.getName(), i.getComponent().getClassName());
		Activity h = Robolectric.buildActivity(EditorHelpActivity.class, i).setup().get();
		h.findViewById(R.id.btnBck).performClick();
		assertEquals(BaseActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		assertTrue(h.isFinishing());
	}

	@Test
	public void detectButtonStoresAndUploadsYesterdaysTrip() throws Exception {
		start();
		// getTimezoneOffset gives UTC minus local time in minutes, so today's UTC midnight plus
		// that offset is local midnight whenever both fall on the same date. Twelve hours earlier
		// is yesterday at noon.
		long y = (System.currentTimeMillis() / 86400000L) * 86400000L + new java.util.Date().getTimezoneOffset() * M - 12 * 60 * M;
		// Five fixes a minute apart, each 2000 further north. The four steps make 0.008 degrees,
		// roughly 0.89 km, which is within 0.01 of the 0.88 asserted.
		for (int k = 0; k < 5; k++) Utilities.getDataAdapter().save2LocationHistory(y + k * M, 51000000 + k * 2000, 8000000);
		// The detect button turns yesterday's fixes into a trip from the first to the last fix,
		// stored as Auto and uploaded with a total.
		a.findViewById(R.id.btnTest).performClick();
		idle();
		assertTrue(starts(db()).endsWith(Utilities.convertTime(y).substring(11, 16) + "-" + Utilities.convertTime(y + 4 * M).substring(11, 16) + " Auto;"));
		assertEquals(0.88, ((Number) server().get(y).get("total")).doubleValue(), 0.01);
	}

	@Test
	public void tutorialStepsForwardAndBack() {
		start();
		a.findViewById(R.id.imgBtnHelp).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(EditorTutorialActivity.class.getName(), i.getComponent().getClassName());
		Activity t = Robolectric.buildActivity(EditorTutorialActivity.class, i).setup().get();
		String[] pages = t.getResources().getStringArray(R.array.tutorial_array);
		TextView txt = (TextView) t.findViewById(R.id.txtTutorial);
		TextView fwd = (TextView) t.findViewById(R.id.btnForward), back = (TextView) t.findViewById(R.id.btnBackward);
		assertEquals(pages[0], txt.getText().toString());
		assertEquals("Beenden", back.getText().toString());
		// Seven forward clicks reach the eighth and last page, whose button reads Fertig and whose
		// image is tutorial_8. On the first page the back button reads Beenden.
		for (int k = 0; k < 7; k++) fwd.performClick();
		assertEquals(pages[7], txt.getText().toString());
		assertEquals("Fertig", fwd.getText().toString());
		assertEquals(R.drawable.tutorial_8, shadowOf(((android.widget.ImageView) t.findViewById(R.id.imgTutorial)).getDrawable()).getCreatedFromResId());
		back.performClick();
		assertEquals(pages[6], txt.getText().toString());
		assertEquals("Weiter", fwd.getText().toString());
		// The first click returns to the last page; the next leaves it, starting the editor and
		// finishing the tutorial.
		fwd.performClick();
		fwd.performClick();
		assertEquals(EditorActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.isFinishing());
	}

	@Test
	public void tripsJustAfterLocalMidnightEditAndAddOnTheirOwnDay() {
		// The default zone is switched to UTC+9 so that the day's first hours fall on the previous
		// UTC day. It is restored in finally because the setting is process-wide; setUp already
		// ran in the original zone.
		java.util.TimeZone tz = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			// Local midnight of 20 May in that zone. Fixes run from 00:10 to 01:30, and the trips
			// from 00:30 to 00:50 and from 01:00 to 01:20.
			long t = java.sql.Date.valueOf("2024-05-20").getTime();
			fixes(t + 10 * M, t + 90 * M);
			trip(t + 30 * M, t + 50 * M, "Bus");
			trip(t + 60 * M, t + 80 * M, "Bus");
			start();
			click(item(R.id.txtChooser, "2024"), R.id.frameChooser);
			click(item(R.id.txtChooser, "Mai 2024"), R.id.frameChooser);
			click(item(R.id.txtChooser, "20.05.2024"), R.id.frameChooser);
			// editing the day's last trip finds its fixes
			click(row("01:00"), R.id.imgbtnedit);
			assertEquals("01:00", ((TextView) a.findViewById(R.id.txtSplitTime)).getText().toString());
			click(a.findViewById(R.id.itemContainer), R.id.btnBacktoEditor);
			// adding starts with the stretch from the day's first fix to the first trip
			click(items().get(0), R.id.btnAddTrack);
			assertEquals("00:10", ((TextView) a.findViewById(R.id.txtSplitTime)).getText().toString());
		} finally {
			java.util.TimeZone.setDefault(tz);
		}
	}

	@Test
	public void addOnADayWithFixesOnlyWithinItsTrip() {
		// Fixes exist only from 10:00 to 10:20, the trip's own span, so there is no stretch
		// outside a trip to propose.
		long feb10 = java.sql.Date.valueOf("2024-02-10").getTime() + 600 * M;
		fixes(feb10, feb10 + 20 * M);
		trip(feb10, feb10 + 20 * M, "Bus");
		start();
		click(item(R.id.txtChooser, "2024"), R.id.frameChooser);
		click(item(R.id.txtChooser, "Februar 2024"), R.id.frameChooser);
		click(item(R.id.txtChooser, "10.02.2024"), R.id.frameChooser);
		click(items().get(0), R.id.btnAddTrack);
		// Adding is refused with a toast, and the list keeps its one row.
		assertEquals("Keine Aufzeichnung an diesem Tag.", ShadowToast.getTextOfLatestToast());
		assertEquals("[10:00-10:20]", texts(R.id.textViewTime).toString());
	}

	@Test
	public void logbookListsTheTrips() {
		// The logbook lists the four trips from setUp newest first, each as date, times, mode and
		// distance with a decimal comma.
		Activity l = Robolectric.buildActivity(LogbookActivity.class).setup().get();
		android.widget.ListView list = (android.widget.ListView) l.findViewById(R.id.logbookList);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("14.05.2024  15:00-15:20\nBus, 2,22 km", list.getAdapter().getItem(0));
		assertEquals("03.12.2023  10:00-10:05\nZug, 0,55 km", list.getAdapter().getItem(3));
	}
}
