/*
 * Runs one location attempt per start. It asks GPS for a single fix with a 30-second timeout and
 * falls back to the network provider with a 60-second timeout. If that fails too, it reports an
 * error to the registered JavaScript callback and records it in the "OCApp" preferences. A fix is
 * stored as a row for the session named in the start intent, and then every unsubmitted row is
 * posted on its own background task, each reporting back through the same callback. The start
 * intent is kept in a field because later steps read its session id, interval and end time.
 * Finished attempts go through checkStatus, which cancels the repeating alarm once the next run
 * would fall after the end time, and then stops the service.
 */
package com.ralrezo.oca;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements LocationListener {

    /**
     * A PendingIntent matches another only with the same request code and an equal intent, so this
     * value decides which alarm checkStatus cancels.
     */
    private final int LOCATION_PID = 664568;
    /**
     * Timeouts are in seconds and are multiplied by 1000 for CountDownTimer.
     */
    private final int GPS_TIMEOUT = 30;
    private final int NETWORK_TIMEOUT = 60;

    private Intent intent;
    private LocationManager locator;
    private LocationStorage storage;
    private CountDownTimer timer;

    public static String deviceId;
    public static String pin;

    /**
     * Reset on every start and set by onLocationChanged; the GPS timer checks it so a fix that
     * arrived in time does not trigger the network fallback.
     */
    private boolean locationFound;

    @Override
    public void onCreate() {

        locator = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        storage = new LocationStorage(getApplicationContext());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Stored because onLocationChanged and checkStatus read extras from it after this method
        // returns.
        this.intent = intent;

        locationFound = false;

        // GPS is preferred. Network is used only when GPS is disabled, and with neither provider
        // enabled the run ends at once with an "enabled" error.
        if (locator.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locateViaGPS();
        } else if (locator.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locateViaNetwork();
        } else {
            callbackError("enabled");
        }

        // Redelivered after a kill, as the run reads its extras.
        return START_REDELIVER_INTENT;
    }

    private void locateViaGPS() {

        // Cancels the timer of an earlier attempt so its onFinish cannot start a second fallback.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        try {
            // A null looper delivers the fix on the calling thread's looper, here the service's
            // main thread.
            locator.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
        } catch (SecurityException e) {
            // A SecurityException means location permission is missing; the code then tries the
            // network provider, or reports "available" if that provider is disabled.
            if (locator.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locateViaNetwork();
            } else {
                callbackError("available");
            }
            return;
        }

        // The ticks each second do nothing; only onFinish matters, after 30000 ms.
        timer = new CountDownTimer(GPS_TIMEOUT * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                // If a fix already came in, the expired timer does nothing.
                if (!locationFound) {

                    if (locator.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locateViaNetwork();
                    } else {
                        callbackError("available");
                    }
                }
            }
        }.start();
    }

    private void locateViaNetwork() {

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        try {
            // Network is the last provider, so a failed permission check or a timeout here ends
            // the attempt with an "available" error and no further fallback.
            locator.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
        } catch (SecurityException e) {
            callbackError("available");
            return;
        }

        // Fires after 60000 ms unless onLocationChanged cancels it first.
        timer = new CountDownTimer(NETWORK_TIMEOUT * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                callbackError("available");
            }
        }.start();
    }

    private void callbackError(String enabledOrAvailable) {

        // The callback is a static reference that may be null when no JavaScript listener is
        // registered; the preference below is written either way. setKeepCallback keeps the
        // listener open for later results.
        if (RalrezoService.locationCallback != null) {
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR,
                                               "There are no location providers " + enabledOrAvailable);
            pr.setKeepCallback(true);
            RalrezoService.locationCallback.sendPluginResult(pr);
        }

        SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("OCApp", MODE_PRIVATE);
        SharedPreferences.Editor commsEditor = myPrefs.edit();
        commsEditor.putString("lastCommsError", "There are no location providers " + enabledOrAvailable + ". Your position could not be determined");
        commsEditor.commit();

        // Errors also end the run through checkStatus, so the service stops and the alarm may be
        // cancelled.
        checkStatus();
    }


    @Override
    public void onLocationChanged(Location location) {
        locationFound = true;
        // Cancelling stops the pending timeout from switching provider or reporting an error after
        // the fix.
        timer.cancel();

        Bundle extras = this.intent.getExtras();
        // The session id defaults to 0 when the intent carries none, and the fix is then stored
        // under session 0.
        int currentSessionID = extras.getInt("currentSessionID", 0);
        storage.createLocation(currentSessionID, location);
        // Sends this fix together with any rows left unsent by earlier runs.
        sendLocations();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * sends all outstanding location entries
     */
    public void sendLocations() {

        // Each row gets its own AsyncTask. They share one LocationStorage, and each marks its own
        // row as submitted on success.
        for (LocationData loc : storage.getUnsubmittedLocations()) {
            SendLocation send = new SendLocation(getApplicationContext(), storage);
            send.execute(loc);
        }

        // Called right after the tasks are queued, so the stop logic runs without waiting for the
        // uploads.
        checkStatus();
    }

    /**
     * checks whether we should stop tracking, and causes the task to shut down
     */
    private void checkStatus() {

        // check whether we should keep going - if we don't have time to execute our tracker again, end here
        Bundle extras = this.intent.getExtras();
        // The interval is in milliseconds, since it is added with Calendar.MILLISECOND below;
        // until is read as a serialized Date.
        int interval = extras.getInt("interval");
        Date until = (Date) extras.get("until");

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(new Date());
        currentTime.add(Calendar.MILLISECOND, interval);

        // Example: an interval of 600000 (10 minutes) with until 5 minutes away gives now plus 10
        // minutes, which is after until, so the alarm is cancelled. With until an hour away, the
        // alarm stays set.
        if (currentTime.getTime().after(until)) {
            AlarmManager manager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT cancels any matching PendingIntent and creates a new one; both
            // the alarm and that new intent are then cancelled.
            PendingIntent service = PendingIntent.getService(getApplicationContext(), LOCATION_PID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            manager.cancel(service);
            service.cancel();
        }

        // Runs on every call, so each start handles one attempt, and the service stops whether or
        // not tracking continues.
        locator.removeUpdates(this);
        locator = null;
        stopSelf();
    }

    /**
     * Sends location data to JSON endpoint
     */
    private final class SendLocation extends AsyncTask<LocationData, Void, Void> {

        /**
         * Default endpoint. It is also used when no "domain" preference is set, and it selects the
         * tag-based error parsing below.
         */
        final String NGCOMMS = "https://mob.messaging.example";
        private Context context;
        private LocationStorage storage;

        public SendLocation(Context context, LocationStorage storage) {
            this.storage = storage;
            this.context = context;
        }

        @Override
        protected Void doInBackground(LocationData... params) {

            // Only the first argument is sent; the service passes one row per task.
            LocationData location = params[0];

            if (location == null) {
                return(null);
            }

            // Pin, domain and session id are read fresh on each call, so the 404 retry below picks
            // up the domain it has just saved.
            SharedPreferences myPrefs = context.getSharedPreferences("OCApp", MODE_PRIVATE);
            String pin      = myPrefs.getString("pin", "");
            String error_msg = "";
            String domain    = myPrefs.getString("domain", NGCOMMS);
            String sessionID = myPrefs.getString("sessionID", "");
            // Stays 0 if the request fails before a status code is read; it is stored as
            // lastCommsStatus.
            int response = 0;
            PluginResult pr = null;

            SharedPreferences.Editor commsEditor = myPrefs.edit();

            try {
                // Set up HTTP POST
                URL url = new URL(domain);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                // set up different headers for mobility compared to a normal comms call
                if (!sessionID.isEmpty()  && !domain.equals(NGCOMMS)) {
                    // The JSON and session headers go only to a custom domain with a known session
                    // id; the default endpoint gets the POST without them.
                    connection.setRequestProperty("X-Session-ID", sessionID );
                    connection.setRequestProperty("Accept", "application/json" );
                    connection.setRequestProperty("Content-Type", "application/json");
                }


                connection.setDoOutput(true);                   // indicates POST method

                JSONObject data = getData(location, myPrefs);
                String postdata = data.toString();

                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                // writeBytes writes the low eight bits of each char of the JSON text.
                os.writeBytes(postdata);
                os.flush();
                os.close();

                response = connection.getResponseCode();

                String body = "";
                // For statuses of 400 and above the body is in the error stream, so it is read
                // from there instead.
                if (response < 400) {
                    body = getBody(connection.getInputStream());
                } else {
                    body = getBody(connection.getErrorStream());
                }

                // A custom domain must answer with a JSON object holding an errors array; a body
                // that is not such JSON ends in the generic catch below.
                if (domain.equals(NGCOMMS)) {
                    // Lazy match up to the next '<': "<error>Bad PIN</error>" gives "Bad PIN". No
                    // error tag and a status below 400 count as success.
                    final Pattern pattern = Pattern.compile("<error>(.+?)<");
                    final Matcher matcher = pattern.matcher(body);
                    if (matcher.find()) {
                        error_msg = matcher.group(1);
                    } else if (response >= 400) {
                        error_msg = "HTTP " + response;
                    } else {
                        commsEditor.putLong("lastSent", new Date().getTime());
                    }
                } else {
                    JSONObject json = new JSONObject(body);
                    JSONArray errors = json.getJSONArray("errors");

                    if (errors.length() > 0) {
                        error_msg = errors.getString(0);

                        // A 404 carrying an error is rethrown with the status as a message prefix.
                        // For example, 404 and "Not found" give "404Not found", so the catch below
                        // can read the status from the first three characters.
                        if (response == 404 ) {
                            throw new IOException(response + error_msg );
                        }

                    } else {
                        commsEditor.putLong("lastSent", new Date().getTime());
                    }
                }
            } catch (IOException e) {
                // IOExceptions from the connection also land here, and their message becomes the
                // error text.
                error_msg = e.getMessage();
                Log.e("Location", error_msg);
                e.printStackTrace();

                try {
                    // Parses a leading status code: "404Not found" yields 404, and messages
                    // without three leading digits leave response unchanged.
                    response = Integer.parseInt(error_msg.substring(0, 3));
                } catch (NumberFormatException nfe) {
                    // message does not start with a status code
                }

                // A 404 from a custom domain, with a pin stored, switches the saved domain to the
                // default endpoint and resends through it. The nested call reports its own result,
                // so this call returns without reporting.
                if (response == 404 && !domain.equals(NGCOMMS) ) {
                    if (!pin.isEmpty()) {
                        commsEditor.putString("domain", NGCOMMS);
                        commsEditor.commit();

                        doInBackground(params);
                        return null;
                    } else {
                        pr = new PluginResult(PluginResult.Status.ERROR, "Your OCA version requires a contact identifier for location submission");
                        // Clearing error_msg keeps the generic connectivity message below from
                        // replacing this specific one.
                        error_msg = null;
                    }
                }
            } catch (Exception e) {
                // Other failures, including a body that is not valid JSON or lacks an errors
                // array, keep their message and count as errors.
                error_msg = e.getMessage();
                e.printStackTrace();
            }

            // Success needs an empty error and no result set earlier. Only then is the row marked
            // submitted, so failed rows stay in the unsubmitted queue for the next run.
            if (error_msg != null && !error_msg.isEmpty()){
                pr = new PluginResult(PluginResult.Status.ERROR, "Location data could not be sent due to connectivity issues");
            } else if (pr == null ) {
                 pr = new PluginResult(PluginResult.Status.OK, "Location Updated");
                storage.markAsSubmitted(location);
            }

            pr.setKeepCallback(true);
            // error_msg may be empty or null here; the last error and status are overwritten on
            // every attempt.
            commsEditor.putString("lastCommsError", error_msg);
            commsEditor.putLong("lastCommsStatus", response);
            commsEditor.commit();

            if (RalrezoService.locationCallback != null) {
                RalrezoService.locationCallback.sendPluginResult(pr);
            }
            return null;
        }

        /**
         * Generates the data for the POST
         * @param location The location object we want to send
         */
        private JSONObject getData(LocationData location, SharedPreferences myPrefs) throws JSONException {
            // Device id and pin default to empty strings when they are not saved.
            String deviceID = myPrefs.getString("deviceId", "");
            String pin = myPrefs.getString("pin", "");

            JSONObject data = new JSONObject();

            data.put("METHOD",      "REPORTLOCATION");
            data.put("DEVICEID",    deviceID);
            data.put("PIN",         pin);

            // Seven decimals with a point whatever the locale. E.g. -33.8688 gives "-33.8688000",
            // and 0.5 gives ".5000000" with no leading zero.
            DecimalFormat coordinatePrecision = new DecimalFormat("##.0000000", DecimalFormatSymbols.getInstance(Locale.US));
            // Same seven decimals; the extra integer digit in the pattern does not limit output,
            // so -151.2093 gives "-151.2093000".
            DecimalFormat longitudePrecision = new DecimalFormat("###.0000000", DecimalFormatSymbols.getInstance(Locale.US));
            String strLat = coordinatePrecision.format(location.latitude);
            String strLon = longitudePrecision.format(location.longitude);

            data.put("DATA_LAT",          strLat);
            data.put("DATA_LON",          strLon);
            // Accuracy uses Double.toString with no fixed precision, so 12.5 is sent as "12.5".
            data.put("DATA_ACCURACY",    Double.toString(location.accuracy));
            data.put("DATA_OS",           Build.VERSION.RELEASE);
            data.put("DATA_DTYPE",        "Android");
            data.put("DATA_DNAME",        Build.MODEL);
            data.put("DATA_TIME",  location.event_date);

            return data;
        }

        private String getBody(InputStream inputStream) throws IOException {
            byte buffer[] = new byte[1024];
            int count;
            StringBuffer outputBuffer = new StringBuffer();

            // Reads 1024-byte chunks until end of stream and decodes each with the platform
            // default charset.
            while ((count = inputStream.read(buffer)) != -1) {
                outputBuffer.append(new String(buffer, 0, count));
            }

            return(outputBuffer.toString());
        }

    }

}
