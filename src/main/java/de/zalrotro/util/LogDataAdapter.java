/*
 * Wraps the SQLite logs table created by SQLStorage. open must run before any insert, delete or
 * query, because it sets the database handle that each of them uses, and close releases that
 * handle through the helper. createLog inserts a row and then reads it back, so the returned
 * object carries the generated id and the default timestamp. getAllLogs reads every row, and
 * cursorToLog turns one cursor row into a SmobilLog.
 */
package de.zalrotro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LogDataAdapter {

    // Database fields
    private SQLiteDatabase database;
    private SQLStorage dbHelper;
    /**
     * The order of this array fixes the indexes 0 to 3 that cursorToLog reads, so any reordering
     * here needs the same change there.
     */
    private String[] allColumns = { SQLStorage.COLUMN_ID,
            SQLStorage.COLUMN_LOG, SQLStorage.COLUMN_LOGTIME,
            SQLStorage.COLUMN_SESSION
    };

    public LogDataAdapter(Context context) {
        dbHelper = new SQLStorage(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public SmobilLog createLog(String log, String session) {
        ContentValues values = new ContentValues();
        values.put(SQLStorage.COLUMN_LOG, log);
        values.put(SQLStorage.COLUMN_SESSION, session);
        // Only log and session are set here: the id comes from autoincrement and logtime from the
        // column default, which is why the row is queried again afterwards.
        long insertId = database.insert(SQLStorage.TABLE_LOGS, null,
                values);
        Cursor cursor = database.query(SQLStorage.TABLE_LOGS,
                allColumns, SQLStorage.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        SmobilLog newComment = cursorToLog(cursor);
        cursor.close();
        return newComment;
    }

    public void deleteLog(SmobilLog log) {
        long id = log.getId();
        System.out.println("Log deleted with id: " + id);
        database.delete(SQLStorage.TABLE_LOGS, SQLStorage.COLUMN_ID
                + " = " + id, null);
    }

    public List<SmobilLog> getAllLogs() {
        List<SmobilLog> logs = new ArrayList<SmobilLog>();

        Cursor cursor = database.query(SQLStorage.TABLE_LOGS,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        // On an empty table the cursor is after the last row at once, so the loop does not run and
        // the method returns an empty list.
        while (!cursor.isAfterLast()) {
            SmobilLog log = cursorToLog(cursor);
            logs.add(log);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return logs;
    }

    private SmobilLog cursorToLog(Cursor cursor) {
        SmobilLog log = new SmobilLog();
        // Indexes follow allColumns: 0 is the id, 1 the text, 2 the timestamp and 3 the session.
        log.setId(cursor.getLong(0));
        log.setLog(cursor.getString(1));
        log.setTimestamp(cursor.getString(2));
        log.setSession(cursor.getString(3));
        return log;
    }
}
