/*
 * Exercises RalrezoService's Cordova actions on a Robolectric MainActivity against a local
 * HttpServer that records each request and answers with the status and body the test sets.
 * startLocationTracking stores its settings in the OCApp preferences and schedules a repeating
 * alarm. runTracking starts LocationService from that alarm's intent and feeds the shadow location
 * manager a fix; the upload's outcome then arrives on the tracking call's callback. Other tests
 * cover permission prompts, status, stopping, date and time pickers, and queued or proxied
 * downloads.
 */
package com.ralrezo.oca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class RalrezoServiceTest {

    /** Stands in for the messaging server: records each request and answers with the status and body set. */
    private HttpServer server;
    /**
     * Base URL of the local server with a trailing slash, passed as the tracking endpoint; one
     * test sets it to the text null so the default endpoint is used instead.
     */
    private String domain;
    /**
     * Filled by the server thread; each entry reads as method, URI and body, such as POST /
     * followed by the JSON, and sessionIds gets the matching X-Session-ID at the same index, null
     * when the header is absent.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<String> sessionIds = new ArrayList<>();
    /**
     * Volatile because the test thread sets these and the server thread reads them for each
     * answer.
     */
    private volatile int status = 200;
    private volatile String answer = "{\"errors\":[]}";

    private Page page;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which domain then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Both lists are appended under one lock so their indexes stay paired.
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                sessionIds.add(exchange.getRequestHeaders().getFirst("X-Session-ID"));
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 tells HttpExchange there is no body, as a HEAD answer must have none.
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The callback is static, so one kept from an earlier test's page is dropped before this
        // test starts tracking.
        RalrezoService.locationCallback = null;
        page = new Page(new Intent(Intent.ACTION_MAIN));
        locations = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
        // GPS starts enabled; noProviderEnabledIsReported turns it off again.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void grantLocation() {
        // Without this grant startLocationTracking asks for permission instead of answering.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private String startTracking(int interval, int duration, String pin) {
        // Arguments are interval in seconds, duration, pin, device id, endpoint and session id; an
        // interval of 60 becomes a 60000 ms alarm.
        return page.exec("RalrezoService", "startLocationTracking", "[" + interval + "," + duration + ",\"" + pin
                + "\",\"dev1\",\"" + domain + "\",\"sess-9\"]");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** Starts LocationService from the intent of the alarm that startLocationTracking set, and gives it a fix. */
    private void runTracking(double latitude, double longitude) {
        // The alarm's PendingIntent carries the intent that starts LocationService, so the test
        // runs what the alarm would.
        Intent intent = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches listeners that LocationService registered with the shadow manager during
        // startCommand.
        locations.simulateLocation(fix);
    }

    private JSONObject status() throws Exception {
        String id = page.exec("RalrezoService", "getStatus", "[]");
        String all = page.messages();
        // The getStatus payload after the id and its space is the JSON object itself, with no type
        // prefix.
        return new JSONObject(all.substring(all.indexOf(id + " ") + id.length() + 1));
    }

    /** Sends the app's https requests, those to the default endpoint, to the local server. */
    private void routeHttpsHere() {
        // A stream handler factory can be set only once per JVM, so the property marks that it is
        // installed.
        if (System.getProperty("test.https.port") == null) {
            // Returning null for other protocols leaves them to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The port is read on each connection, so later tests with a new server port
                    // are still routed to it; getFile keeps path and query.
                    return new URL("http", "127.0.0.1", Integer.getInteger("test.https.port"), url.getFile()).openConnection();
                }
            });
        }
        System.setProperty("test.https.port", "" + server.getAddress().getPort());
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("OCApp", Context.MODE_PRIVATE);
    }

    @Test
    public void startLocationTrackingStoresSettingsSetsAlarmAndSession() throws Exception {
        grantLocation();
        String id = startTracking(60, 600, "1234");
        // S11 marks a success whose callback stays open for later tracking results.
        assertTrue(page.messages().contains("S11 " + id + " sOK"));

        assertEquals(domain, prefs().getString("domain", null));
        assertEquals("sess-9", prefs().getString("sessionID", null));
        assertEquals("1234", prefs().getString("pin", null));
        assertEquals("dev1", prefs().getString("deviceId", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(LocationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        page.exec("RalrezoService", "getLocationSessions", "[0]");
        // The listing escapes each slash as \/, hence the replace.
        assertTrue(page.messages().contains("\"url\":\"" + domain.replace("/", "\\/") + "\""));

        String negative = startTracking(-1, 600, "1234");
        // A negative interval fails with code 9 and the number 0 as payload.
        assertTrue(page.messages().contains("F09 " + negative + " n0"));

        startTracking(120, 600, "1234");
        page.exec("RalrezoService", "getLocationSessions", "[2]");
        String second = page.messages();
        assertTrue(second.contains("\"id\":2") && !second.contains("\"id\":1"));
    }

    @Test
    public void startLocationTrackingAsksForPermission() throws Exception {
        String denied = startTracking(60, 600, "1234");
        MainActivity activity = page.controller.get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[1]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denial answers the waiting call with the message and schedules no alarm.
        assertTrue(page.messages().contains(denied + " sOCA does not have permission to access location services"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        String granted = startTracking(60, 600, "1234");
        request = shadowOf(activity).getLastRequestedPermission();
        grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A grant lets the waiting call go on as if permission had been there: it answers OK,
        // stores the settings and sets one alarm.
        assertTrue(page.messages().contains("S11 " + granted + " sOK"));
        assertEquals(domain, prefs().getString("domain", null));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    /**
     * Running under a German locale checks that coordinates are still written with a point and
     * seven decimals, -33.8688 becoming -33.8688000.
     */
    @Test
    @Config(qualifiers = "de")
    public void trackingRunPostsTheFix() throws Exception {
        grantLocation();
        String id = startTracking(60, 600, "1234");
        runTracking(-33.8688, 151.2093);
        // The upload result arrives later on the tracking call's still-open callback.
        assertTrue(page.await("Location Updated").contains("S11 " + id + " sLocation Updated"));

        // Strips the method and URI recorded by the server, leaving the JSON body.
        JSONObject sent = new JSONObject(requests.get(0).substring("POST / ".length()));
        assertEquals("REPORTLOCATION", sent.getString("METHOD"));
        assertEquals("1234", sent.getString("PIN"));
        assertEquals("dev1", sent.getString("DEVICEID"));
        assertEquals("-33.8688000", sent.getString("DATA_LAT"));
        assertEquals("151.2093000", sent.getString("DATA_LON"));
        assertEquals("sess-9", sessionIds.get(0));

        page.exec("RalrezoService", "getLocationSessions", "[0]");
        String sessions = page.messages();
        assertTrue(sessions.contains("\"latitude\":-33.8688"));
        assertTrue(sessions.contains("\"submitted\":true"));
    }

    @Test
    public void failedUploadIsReportedInStatusAndRetried() throws Exception {
        grantLocation();
        startTracking(60, 600, "1234");
        // A 200 answer whose errors list is not empty counts as a failed upload; getStatus then
        // reports the first error and the 200.
        answer = "{\"errors\":[\"Bad PIN\"]}";
        runTracking(1.5, 2.5);
        assertTrue(page.await("connectivity").contains("sLocation data could not be sent due to connectivity issues"));

        JSONObject status = status();
        assertEquals("Bad PIN", status.getString("lastCommsError"));
        assertEquals(200, status.getLong("lastCommsStatus"));
        assertTrue(status.getBoolean("isTracking"));
        assertEquals(prefs().getLong("until", 0), status.getLong("until"));

        answer = "{\"errors\":[]}";
        runTracking(3.5, 4.5);
        page.await("Location Updated");
        page.await("Location Updated");
        // Three requests: the rejected first fix, its resend and the new fix, after which no
        // session is left unsubmitted.
        assertEquals(3, requests.size());
        page.exec("RalrezoService", "getLocationSessions", "[0]");
        assertFalse(page.messages().contains("\"submitted\":false"));
    }

    @Test
    public void defaultEndpointErrorStatusIsAFailure() throws Exception {
        routeHttpsHere();
        grantLocation();
        // The text null as endpoint makes the app use its default https endpoint, which
        // routeHttpsHere sends to the local server.
        domain = "null";
        startTracking(60, 600, "1234");
        status = 500;
        // A 500 with a body that is not JSON ends in the same connectivity message.
        answer = "Server error";
        runTracking(1.5, 2.5);
        assertTrue(page.await("sLocation").contains("sLocation data could not be sent due to connectivity issues"));
    }

    @Test
    public void notFoundWithoutPinAsksForContactIdentifier() throws Exception {
        grantLocation();
        // Passes the text null as pin; with a 404 answer the message asks for a contact
        // identifier.
        startTracking(60, 600, "null");
        status = 404;
        answer = "{\"errors\":[\"Not found\"]}";
        runTracking(1.5, 2.5);
        assertTrue(page.await("contact identifier")
                .contains("sYour OCA version requires a contact identifier for location submission"));
    }

    @Test
    public void noProviderEnabledIsReported() throws Exception {
        grantLocation();
        startTracking(60, 600, "1234");
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        runTracking(1.5, 2.5);
        // The message comes at once, without await, and no request reaches the server.
        assertTrue(page.messages().contains("sThere are no location providers enabled"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void trackingEndsWhenTheNextRunFallsAfterUntil() throws Exception {
        grantLocation();
        // Interval 60 with duration 30: the next run, 60 s on, falls after the until time, so the
        // first run cancels the alarm and tracking stops.
        startTracking(60, 30, "1234");
        runTracking(1.5, 2.5);
        page.await("Location Updated");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(status().getBoolean("isTracking"));
    }

    @Test
    public void stopLocationTrackingEndsTracking() throws Exception {
        grantLocation();
        startTracking(60, 600, "1234");
        String id = page.exec("RalrezoService", "stopLocationTracking", "[]");
        assertTrue(page.messages().contains("S01 " + id + " sOK"));
        assertFalse(status().getBoolean("isTracking"));
        String again = page.exec("RalrezoService", "stopLocationTracking", "[]");
        // Stopping twice still answers OK.
        assertTrue(page.messages().contains("S01 " + again + " sOK"));
    }

    @Test
    public void pickersAnswerWithThePickedValues() throws Exception {
        String date = page.exec("RalrezoService", "datePicker", "[2026,11,17]");
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dateDialog.isShowing());
        dateDialog.updateDate(2027, 0, 5);
        dateDialog.onClick(dateDialog, DatePickerDialog.BUTTON_POSITIVE);
        // The answer adds one to the zero-based month and pads nothing: month 0 of 2027, day 5,
        // reads 2027/1/5.
        assertTrue(page.messages().contains(date + " s2027/1/5"));

        for (String action : new String[] {"datetimePicker", "datetimeoptPicker"}) {
            String id = page.exec("RalrezoService", action, "[2026,11,17,9,30]");
            TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
            // The date dialog is the one shown just before the time dialog, which opens on top of
            // it.
            dateDialog = (DatePickerDialog) shown.get(shown.size() - 2);
            assertTrue(timeDialog.isShowing() && dateDialog.isShowing());
            timeDialog.updateTime(14, 45);
            // The time is confirmed before the date, and the answer joins both, such as 2026/12/17
            // 14:45.
            timeDialog.onClick(timeDialog, TimePickerDialog.BUTTON_POSITIVE);
            dateDialog.onClick(dateDialog, DatePickerDialog.BUTTON_POSITIVE);
            assertTrue(page.messages().contains(id + " s2026/12/17 14:45"));

            id = page.exec("RalrezoService", action, "[2026,11,17,9,30]");
            timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            shown = ShadowDialog.getShownDialogs();
            dateDialog = (DatePickerDialog) shown.get(shown.size() - 2);
            // With the time dialog cancelled, datetimePicker keeps the starting time 9:30 while
            // datetimeoptPicker answers the date alone.
            timeDialog.cancel();
            dateDialog.onClick(dateDialog, DatePickerDialog.BUTTON_POSITIVE);
            assertTrue(page.messages().endsWith(id + (action.equals("datetimePicker") ? " s2026/12/17 9:30" : " s2026/12/17")));
        }
    }

    @Test
    public void addDownloadQueuesTheRequest() throws Exception {
        grantLocation();
        String tracking = startTracking(60, 600, "1234");
        // Arguments are file name, URL, destination, session id and MIME type; the session id
        // becomes the first request header.
        String id = page.exec("RalrezoService", "addDownload",
                "[\"report.pdf\",\"" + domain + "report.pdf\",\"file:///sdcard/Download/report.pdf\",\"sess-9\",\"application/pdf\"]");
        assertTrue(page.await(id).contains("S01 " + id + " sOK"));

        DownloadManager manager = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(domain + "report.pdf"), request.getUri());
        assertEquals(Uri.parse("file:///sdcard/Download/report.pdf"), request.getDestination());
        assertEquals("sess-9", request.getRequestHeaders().get(0).second);

        // A URL on port 1, where the local server is not, is answered with F09 and a text starting
        // with Error.
        String failed = page.exec("RalrezoService", "addDownload",
                "[\"x\",\"http://127.0.0.1:1/x\",\"file:///sdcard/Download/x\",\"sess-9\",\"text/plain\"]");
        assertTrue(page.await(failed).contains("F09 " + failed + " sError"));

        // Download calls leave the tracking callback in place: a later run still reports on it.
        runTracking(1.5, 2.5);
        assertTrue(page.await("Location Updated").contains(tracking + " sLocation Updated"));
    }

    @Test
    public void addDownloadBehindAProxyCopiesTheFile() throws Exception {
        // With the proxy properties pointing at the local server, the request for files.example is
        // answered there with the body report, which lands in the destination file.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            answer = "report";
            File file = File.createTempFile("report", ".pdf");
            String id = page.exec("RalrezoService", "addDownload",
                    "[\"report.pdf\",\"http://files.example/report.pdf\",\"file:" + file + "\",\"sess-9\",\"application/pdf\"]");
            assertTrue(page.await(id).contains("S01 " + id + " sOK"));
            assertEquals("report", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            // A destination under a regular file cannot be written, so this download fails.
            String failed = page.exec("RalrezoService", "addDownload",
                    "[\"x\",\"http://files.example/x\",\"file:" + file + "/x\",\"sess-9\",\"text/plain\"]");
            assertTrue(page.await(failed).contains("F09 " + failed + " sError"));
        } finally {
            // Cleared so later tests connect directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
