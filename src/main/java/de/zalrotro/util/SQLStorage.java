/*
 * Creates and versions the SQLite file holding the logs table through SQLiteOpenHelper. onCreate
 * builds the table the first time the database is opened. onUpgrade replaces the table when
 * DATABASE_VERSION rises.
 */
package de.zalrotro.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLStorage extends SQLiteOpenHelper {

	  public static final String TABLE_LOGS = "logs";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_LOG = "log";
	  public static final String COLUMN_LOGTIME = "logtime";
	  public static final String COLUMN_SESSION = "session";

	  private static final String DATABASE_NAME = "logs.db";
	  /**
	   * Raising this number makes the helper call onUpgrade on the next open, and that call
	   * discards all stored logs.
	   */
	  private static final int DATABASE_VERSION = 1;

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_LOGS + "(" + COLUMN_ID
	      + " integer primary key autoincrement, " + COLUMN_LOG
	      + " text not null, " + COLUMN_LOGTIME
	      + " text not null DEFAULT CURRENT_TIMESTAMP, "
	      + COLUMN_SESSION 
	      + " text not null);";

	  public SQLStorage(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(SQLStorage.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    // The table is dropped first because the create statement has no IF NOT EXISTS clause and
	    // would fail while the old table still exists.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
	    onCreate(db);
	  }

	}
