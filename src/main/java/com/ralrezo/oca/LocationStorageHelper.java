/*
 * Defines the SQLite schema and the column lists, filters and sort orders shared by the storage
 * and data classes, and creates both tables when the database file is first created. The column
 * arrays must keep the column order of the CREATE statements, because rows are read by index and
 * written by array position.
 */
package com.ralrezo.oca;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationStorageHelper extends SQLiteOpenHelper {

    public static final String TABLE_SESSIONS = "sessions";
    public static final String TABLE_LOCATIONS = "locations";
    public static final String[] COL_SESSIONS =  { "_id", "start", "interval", "duration", "url" };
    /**
     * Index 6, submitted, is the column that markAsSubmitted sets and WHERE_UNSUBMITTED filters
     * on.
     */
    public static final String[] COL_LOCATIONS = { "_id", "session_id", "event_date", "latitude", "longitude", "accuracy", "submitted" };

    public static final String WHERE_LOCATION    = "_id = ?";
    public static final String WHERE_INSESSION   = "session_id = ?";
    /**
     * Matches rows stored with false, which SQLite holds as 0.
     */
    public static final String WHERE_UNSUBMITTED  = "submitted = 0";

    public static final String SORT_SESSIONS     = "_id ASC";
    public static final String SORT_LOCATIONS    = "_id ASC";

    public static final String DB_NAME = "locations.db";
    /**
     * SQLiteOpenHelper calls onCreate only when the file does not exist yet; a higher version
     * number calls onUpgrade instead.
     */
    public static final int DB_VERSION = 1;

    // Database creation SQL statement
    public static final String CREATE_SESSIONS = "CREATE TABLE '" + TABLE_SESSIONS +
                           "' ('_id' INTEGER PRIMARY KEY," +
                           "'start' DATETIME," +
                           "'interval' INTEGER," +
                           "'duration' INTEGER," +
                           "'url' TEXT);";

    /**
     * Locations link to sessions only through session_id, with no foreign key declared; _id
     * INTEGER PRIMARY KEY is the rowid SQLite assigns on insert.
     */
    public static final String CREATE_LOCATIONS = "CREATE TABLE '" + TABLE_LOCATIONS +
                           "' ('_id' INTEGER PRIMARY KEY," +
                           "'session_id' INTEGER," +
                           "'event_date' DATETIME," +
                           "'latitude' NUMERIC," +
                           "'longitude' NUMERIC," +
                           "'accuracy' NUMERIC," +
                           "'submitted' NUMERIC);";

    public LocationStorageHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_SESSIONS);
        database.execSQL(CREATE_LOCATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
