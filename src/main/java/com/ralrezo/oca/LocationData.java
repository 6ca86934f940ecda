/*
 * Models one stored location fix. The second constructor fills it from a live Location for a given
 * tracking session and stamps it with the device time at construction, not the fix's own time.
 * getValues turns it into a row for insertion, and asJSON exposes every field, including the
 * database id. Rows read back from the database use the empty constructor, and the storage layer
 * sets their fields directly.
 */
package com.ralrezo.oca;

import android.content.ContentValues;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationData {

    /**
     * Row id assigned by SQLite on insert; it stays 0 until the storage layer copies it in.
     */
    public int id;
    public int session_id;
    public String event_date;
    public Double latitude;
    public Double longitude;
    public Double accuracy;
    public boolean submitted;

    public LocationData() {

    }

    public LocationData (int session_id, Location location) {

        this.session_id = session_id;

        // Z renders the zone offset as a sign plus four digits with no colon, taken from the
        // device's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getDefault());
        this.event_date = sdf.format(new Date());

        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        // The platform gives accuracy in metres as a float; it is widened so it can be stored and
        // sent as a Double.
        this.accuracy = (double) location.getAccuracy();
        // New fixes always start unsent, so they join the unsubmitted queue.
        this.submitted = false;

    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        // Indices 1 to 6 follow the column order in LocationStorageHelper; index 0, _id, is left
        // out so SQLite assigns it.
        values.put(LocationStorageHelper.COL_LOCATIONS[1],   session_id);
        values.put(LocationStorageHelper.COL_LOCATIONS[2],  event_date);
        values.put(LocationStorageHelper.COL_LOCATIONS[3],  latitude);
        values.put(LocationStorageHelper.COL_LOCATIONS[4],  longitude);
        values.put(LocationStorageHelper.COL_LOCATIONS[5],  accuracy);
        values.put(LocationStorageHelper.COL_LOCATIONS[6],  submitted);

        return values;
    }

    public JSONObject asJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("id",          id);
            json.put("session_id",  session_id);
            json.put("event_date",  event_date);
            json.put("latitude",    latitude);
            json.put("longitude",   longitude);
            json.put("accuracy",    accuracy);
            json.put("submitted",   submitted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
