/*
 * Holds one tracking session's settings and its locations. It turns them into ContentValues for a
 * database row and into a JSONObject for the web side.
 */
package com.ralrezo.oca;

import android.content.ContentValues;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionData {

	public int id;
	public String start;
	public int interval;
	public int duration;
	public String url;

	public JSONArray locations;

	public SessionData() {

	}
	/**
	 * start is stamped at construction in local time, with a numeric offset such as +0100.
	 */
	public SessionData(int interval, int duration, String url) {
		this.interval = interval;
		this.duration = duration;
		this.url = url;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		sdf.setTimeZone(TimeZone.getDefault());
		start = sdf.format(new Date());
		Log.d("SESSION","Session constructor set start " + start);
	}

	/**
	 * id and locations are left out; only the four session columns are written.
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("start", start);
		values.put("interval", interval);
		values.put("duration", duration);
		values.put("url", url);
		return values;
	}

	/**
	 * A JSONException is only printed, so a partly filled object can come back. A null locations
	 * value removes that key.
	 */
	public JSONObject asJSON() {
		JSONObject object = new JSONObject();
		try {
			object.put("id",id);
			object.put("start",start);
			object.put("interval",interval);
			object.put("duration",duration);
			object.put("url",url);

			object.put("locations",locations);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
		return object;
	}
}
