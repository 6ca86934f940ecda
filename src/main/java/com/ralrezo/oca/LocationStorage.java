/*
 * Persists tracking sessions and their location fixes in SQLite through LocationStorageHelper. The
 * constructor opens a writable database and keeps it for the object's life. Inserts build rows
 * from SessionData and LocationData and copy the new row id back onto the returned object. Reads
 * map cursor columns by position, so they rely on the column order in the helper's arrays.
 * getSessions nests each session's locations as JSON, while getUnsubmittedLocations feeds the
 * upload path, which flips each sent row with markAsSubmitted.
 */
package com.ralrezo.oca;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocationStorage {
    // Database fields
    private SQLiteDatabase db;
    /**
     * Owns the database file; close releases it through the helper.
     */
    private LocationStorageHelper helper;

    public LocationStorage(Context context) {
        helper = new LocationStorageHelper(context);
        open();
    }

    /**
     * get all sessions in a JSONArray, or only the one with the given id when it is above 0
     */
    public JSONArray getSessions(int optionalSessionId) {
        JSONArray sessions = new JSONArray();
        // A non-positive id gives no selection and so returns every session, oldest id first.
        Cursor cursor = db.query(LocationStorageHelper.TABLE_SESSIONS, LocationStorageHelper.COL_SESSIONS,
                optionalSessionId > 0 ? "_id = ?" : null, optionalSessionId > 0 ? new String[] {"" + optionalSessionId} : null, null, null,
                LocationStorageHelper.SORT_SESSIONS);

        // An empty result skips the loop, because isAfterLast is true for a cursor with no rows.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SessionData session = getSessionFromCursor(cursor);
            // Runs one more query per session to fill in its locations.
            session.locations = getLocations(session.id);
            sessions.put(session.asJSON());
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        return sessions;
    }

    /**
     * get all locations of a session in a JSONArray
     */
    public JSONArray getLocations(int sessionId) {
        JSONArray locations = new JSONArray();
        Cursor cursor = db.query(LocationStorageHelper.TABLE_LOCATIONS, LocationStorageHelper.COL_LOCATIONS,
                LocationStorageHelper.WHERE_INSESSION, new String[] {"" + sessionId}, null, null,
                LocationStorageHelper.SORT_LOCATIONS);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocationData location = getLocationFromCursor(cursor);
            locations.put(location.asJSON());
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return locations;
    }

    /**
     * Positions 0 to 4 match COL_SESSIONS.
     */
    private SessionData getSessionFromCursor(Cursor cursor) {
        SessionData session = new SessionData();
        session.id       = cursor.getInt(0);
        session.start    = cursor.getString(1);
        session.interval = cursor.getInt(2);
        session.duration = cursor.getInt(3);
        session.url      = cursor.getString(4);
        return session;
    }

    private LocationData getLocationFromCursor(Cursor cursor) {
        LocationData location = new LocationData();
        location.id         = cursor.getInt(0);
        location.session_id = cursor.getInt(1);
        location.event_date = cursor.getString(2);
        location.latitude   = cursor.getDouble(3);
        location.longitude  = cursor.getDouble(4);
        location.accuracy   = cursor.getDouble(5);
        // Only a stored 1 reads as submitted; any other value reads as false.
        location.submitted   = cursor.getInt(6) == 1;
        return location;
    }

    public SessionData createSession(int interval, int duration, String url) {
        SessionData session =  new SessionData(interval, duration, url);
        long insertId = db.insert(LocationStorageHelper.TABLE_SESSIONS, null,
                session.getValues());
        // insert returns -1 on failure, and that value becomes the id here.
        session.id = (int) insertId;
        return session;
    }

    public LocationData createLocation(int sessionId, Location location) {
        LocationData loc = new LocationData(sessionId, location);
        long insertId = db.insert(LocationStorageHelper.TABLE_LOCATIONS, null,
                loc.getValues());
        // As with sessions, a failed insert leaves the id at -1.
        loc.id = (int) insertId;
        return loc;
    }

    public void open() throws SQLException {
        // getWritableDatabase creates the file and both tables on first use through the helper's
        // onCreate.
        db = helper.getWritableDatabase();
    }

    public void close() throws SQLException {
        helper.close();
    }

    public void markAsSubmitted(LocationData location) {

        ContentValues values = new ContentValues();
        values.put(LocationStorageHelper.COL_LOCATIONS[6], true);
        // Updates only the row whose _id equals the object's id.
        db.update(LocationStorageHelper.TABLE_LOCATIONS, values, LocationStorageHelper.WHERE_LOCATION,
                new String[] {"" + location.id});
    }

    public List<LocationData> getUnsubmittedLocations() {
        List<LocationData> list = new ArrayList<>();
        // Rows whose submitted column is 0, across all sessions, oldest first.
        Cursor cursor = db.query(LocationStorageHelper.TABLE_LOCATIONS, LocationStorageHelper.COL_LOCATIONS,
                LocationStorageHelper.WHERE_UNSUBMITTED, null, null, null,
                LocationStorageHelper.SORT_LOCATIONS);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(getLocationFromCursor(cursor));
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

}
