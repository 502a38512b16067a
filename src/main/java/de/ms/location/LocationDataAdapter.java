/*
 * Keeps the trip recorder's SQLite history in three tables: location fixes, detected activity
 * modes and tracks. open must run before any other method, because every query and write goes
 * through the database field, which stays null until then. Track rows are found by their start/end
 * time pair, not by _id, so each track update or delete touches every row with that pair.
 * changeUserAct rewrites the activity table through UserActivity.cleanActivityList. queryTracks
 * buffers all rows before it builds any Track.
 */
package de.ms.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import de.ms.location.locationtools.UserLocation;
import de.schildbach.pte.dto.Location;
import de.taldavel.Track;
import de.taldavel.UserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Database of the trip recorder: location history, activity history and the detected tracks.
 * Times are ms since 1970, coordinates microdegrees.
 */
public class LocationDataAdapter {

	public static final String TABLE_LOCATIONS = "locations";
	public static final String TABLE_ACTIVITIES = "activities";
	public static final String TABLE_TRACKS = "tracks";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LON = "lon";
	public static final String COLUMN_MODE = "mode";
	public static final String COLUMN_STARTTIME = "starttime";
	public static final String COLUMN_ENDTIME = "endtime";
	public static final String COLUMN_KILOMETER = "kilometer";
	public static final String COLUMN_CHECKED = "checked";
	public static final String COLUMN_UPDATED = "updated";

	private static final String DATABASE_NAME = "locationhistory.db";
	/**
	 * Raising this makes the helper run onUpgrade on the next open, which drops and recreates all
	 * three tables, so every recorded fix, activity and track is lost.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database fields
	private SQLiteDatabase database;
	private SQLiteOpenHelper dbHelper;
	/**
	 * queryTracks reads these columns by position: 0 start, 1 end, 2 mode, 3 kilometer, 4 checked.
	 * Reordering this array breaks those reads and the casts on the buffered rows.
	 */
	private String[] trackColumns = { COLUMN_STARTTIME, COLUMN_ENDTIME, COLUMN_MODE,
			COLUMN_KILOMETER, COLUMN_CHECKED };

	public LocationDataAdapter(Context context) {
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE_LOCATIONS + "(" + COLUMN_ID
						+ " integer primary key autoincrement, " + COLUMN_TIME + " integer not null, "
						+ COLUMN_LAT + " integer not null, " + COLUMN_LON + " integer not null);");
				db.execSQL("create table " + TABLE_ACTIVITIES + "(" + COLUMN_ID
						+ " integer primary key autoincrement, " + COLUMN_TIME + " integer not null, "
						+ COLUMN_MODE + " integer not null);");
				// Unlike the integer mode of the activities table, the track mode is text. checked
				// and updated default to 0, so a row inserted by save2TrackHistory starts
				// unchecked and unsynced without setting either.
				db.execSQL("create table " + TABLE_TRACKS + "(" + COLUMN_ID
						+ " integer primary key autoincrement, " + COLUMN_STARTTIME + " integer not null, "
						+ COLUMN_ENDTIME + " integer not null, " + COLUMN_MODE + " text not null, "
						+ COLUMN_KILOMETER + " real not null, " + COLUMN_CHECKED + " integer not null default 0, "
						+ COLUMN_UPDATED + " integer not null default 0);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.w(LocationDataAdapter.class.getName(),
						"Upgrading database from version " + oldVersion + " to "
								+ newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITIES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKS);
				// Rebuilds the dropped tables empty with the current schema.
				onCreate(db);
			}
		};
	}

	public void open() throws SQLException {
		// getWritableDatabase creates or upgrades the file on first use. Until this runs, database
		// is null and every other method fails with a NullPointerException.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	/**
	 * Stores one fix of the location history.
	 */
	public void save2LocationHistory(long time, int lat, int lon) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TIME, time);
		values.put(COLUMN_LAT, lat);
		values.put(COLUMN_LON, lon);
		database.insert(TABLE_LOCATIONS, null, values);
	}

	/**
	 * Fixes recorded strictly between from and to, oldest first or, with newestFirst, newest first.
	 */
	public List<UserLocation> getAllHistoryLocs(long from, long to, boolean newestFirst) {
		List<UserLocation> locs = new ArrayList<UserLocation>();
		// Both bounds are exclusive. With from=1000 and to=2000, a fix stored at time 1000 or 2000
		// is not returned. Results are read at positions 0 time, 1 lat, 2 lon.
		Cursor cursor = database.query(TABLE_LOCATIONS,
				new String[] { COLUMN_TIME, COLUMN_LAT, COLUMN_LON },
				COLUMN_TIME + " > ? AND " + COLUMN_TIME + " < ?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, COLUMN_TIME + (newestFirst ? " DESC" : " ASC"));
		// On an empty result moveToFirst finds no row and isAfterLast is already true, so the loop
		// is skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			locs.add(new UserLocation(new Location(cursor.getInt(1), cursor.getInt(2)), cursor.getLong(0)));
			cursor.moveToNext();
		}
		cursor.close();
		return locs;
	}

	/**
	 * Stores a detected activity; its DetectedActivity type is the mode.
	 */
	public void save2ActivityHistory(DetectedActivity activity, long time) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TIME, time);
		values.put(COLUMN_MODE, activity.getType());
		database.insert(TABLE_ACTIVITIES, null, values);
	}

	/**
	 * Activities detected strictly between from and to, oldest first or, with newestFirst, newest
	 * first.
	 */
	public List<UserActivity> getAllActivityLocs(long from, long to, boolean newestFirst) {
		List<UserActivity> activities = new ArrayList<UserActivity>();
		// The extra ordering by _id always runs ascending, even with newestFirst. Activities with
		// the same time therefore stay in insert order.
		Cursor cursor = database.query(TABLE_ACTIVITIES,
				new String[] { COLUMN_TIME, COLUMN_MODE },
				COLUMN_TIME + " > ? AND " + COLUMN_TIME + " < ?",
				new String[] { String.valueOf(from), String.valueOf(to) },
				null, null, COLUMN_TIME + (newestFirst ? " DESC" : " ASC") + ", " + COLUMN_ID);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			activities.add(new UserActivity(cursor.getLong(0), cursor.getInt(1)));
			cursor.moveToNext();
		}
		cursor.close();
		return activities;
	}

	/**
	 * Smooths the whole activity history with UserActivity.cleanActivityList and stores the modes
	 * it changed.
	 */
	public void changeUserAct() {
		// Reads the whole table, not a time window. ids, oldModes and activities are filled in the
		// same pass, so index i refers to the same row in all three lists.
		Cursor cursor = database.query(TABLE_ACTIVITIES, new String[] { COLUMN_ID, COLUMN_TIME, COLUMN_MODE },
				null, null, null, null, COLUMN_TIME + " ASC, " + COLUMN_ID);
		List<Long> ids = new ArrayList<Long>();
		List<Integer> oldModes = new ArrayList<Integer>();
		List<UserActivity> activities = new ArrayList<UserActivity>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ids.add(cursor.getLong(0));
			oldModes.add(cursor.getInt(2));
			activities.add(new UserActivity(cursor.getLong(1), cursor.getInt(2)));
			cursor.moveToNext();
		}
		cursor.close();
		// The loop below pairs activities.get(i) with ids.get(i). It therefore relies on
		// cleanActivityList changing modes in place and keeping the list's length and order.
		UserActivity.cleanActivityList(activities);
		for (int i = 0; i < ids.size(); i++) {
			// Only rows whose mode changed are written back. If 3 of 100 modes changed, 3 updates
			// run.
			if (activities.get(i).getMode() != oldModes.get(i)) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_MODE, activities.get(i).getMode());
				database.update(TABLE_ACTIVITIES, values, COLUMN_ID + " = ?",
						new String[] { String.valueOf(ids.get(i)) });
			}
		}
	}

	/**
	 * Stores a track; it is local (not yet synced) and unchecked.
	 */
	public void save2TrackHistory(long starttime, long endtime, String mode, double kilometer) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STARTTIME, starttime);
		values.put(COLUMN_ENDTIME, endtime);
		values.put(COLUMN_MODE, mode);
		values.put(COLUMN_KILOMETER, kilometer);
		database.insert(TABLE_TRACKS, null, values);
	}

	/**
	 * All tracks in start order (newest first with newestFirst), only checked ones with checkedOnly.
	 */
	public ArrayList<Track> getAllTracks(boolean newestFirst, boolean checkedOnly) {
		// checked is stored as 1 or 0, so "= 1" keeps only tracks marked through
		// setTrackChecked(true, ...).
		return queryTracks(checkedOnly ? COLUMN_CHECKED + " = 1" : null, newestFirst);
	}

	/**
	 * Tracks not yet marked updated (synced with the server), in start order.
	 */
	public ArrayList<Track> getAllLocalTracks(boolean newestFirst) {
		// updated stays 0 until setTracksUpdated sets it to 1 for that start/end pair.
		return queryTracks(COLUMN_UPDATED + " = 0", newestFirst);
	}

	private ArrayList<Track> queryTracks(String selection, boolean newestFirst) {
		ArrayList<Track> tracks = new ArrayList<Track>();
		Cursor cursor = database.query(TABLE_TRACKS, trackColumns, selection, null, null, null,
				COLUMN_STARTTIME + (newestFirst ? " DESC" : " ASC") + ", " + COLUMN_ID);
		// Read all rows first: the Track constructor queries the location history itself.
		List<Object[]> rows = new ArrayList<Object[]>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// checked is turned into a Boolean here; any stored value other than 1 reads as false.
			rows.add(new Object[] { cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
					cursor.getDouble(3), cursor.getInt(4) == 1 });
			cursor.moveToNext();
		}
		cursor.close();
		for (Object[] row : rows) {
			// The casts match the boxed types put into the row at read time: Long, Long, String,
			// Double, Boolean.
			Track track = new Track((Long) row[0], (Long) row[1], (String) row[2], (Double) row[3]);
			track.setIsChecked((Boolean) row[4]);
			tracks.add(track);
		}
		return tracks;
	}

	public void deleteTrack(long starttime, long endtime) {
		// Removes every row with exactly this start and end, duplicates included. No match deletes
		// nothing and raises no error.
		database.delete(TABLE_TRACKS, COLUMN_STARTTIME + " = ? AND " + COLUMN_ENDTIME + " = ?",
				new String[] { String.valueOf(starttime), String.valueOf(endtime) });
	}

	/**
	 * Keeps the oldest row of each start/end pair.
	 */
	public void deleteDublicateTracks() {
		// The row with the lowest _id of each start/end group survives. For rows 4 and 7 sharing a
		// pair, MIN is 4, so row 7 is deleted.
		database.delete(TABLE_TRACKS, COLUMN_ID + " NOT IN (SELECT MIN(" + COLUMN_ID + ") FROM "
				+ TABLE_TRACKS + " GROUP BY " + COLUMN_STARTTIME + ", " + COLUMN_ENDTIME + ")", null);
	}

	/**
	 * Moves the track from oldstarttime/oldendtime to starttime/endtime with the new length.
	 */
	public void updateTrack(long starttime, long endtime, long oldstarttime, long oldendtime, double kilometer) {
		// Only start, end and kilometer are replaced; mode, checked and updated keep their values.
		// Later calls must address the track by the new times.
		ContentValues values = new ContentValues();
		values.put(COLUMN_STARTTIME, starttime);
		values.put(COLUMN_ENDTIME, endtime);
		values.put(COLUMN_KILOMETER, kilometer);
		updateTrackRow(values, oldstarttime, oldendtime);
	}

	public void updateMode(long starttime, long endtime, String mode) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MODE, mode);
		updateTrackRow(values, starttime, endtime);
	}

	public void setTrackChecked(boolean checked, long starttime, long endtime) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CHECKED, checked ? 1 : 0);
		updateTrackRow(values, starttime, endtime);
	}

	/**
	 * Marks the track as synced with the server.
	 */
	public void setTracksUpdated(long starttime, long endtime) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_UPDATED, 1);
		updateTrackRow(values, starttime, endtime);
	}

	private void updateTrackRow(ContentValues values, long starttime, long endtime) {
		// Changes all rows matching the pair. If none match, nothing is written and no error is
		// reported.
		database.update(TABLE_TRACKS, values, COLUMN_STARTTIME + " = ? AND " + COLUMN_ENDTIME + " = ?",
				new String[] { String.valueOf(starttime), String.valueOf(endtime) });
	}
}
