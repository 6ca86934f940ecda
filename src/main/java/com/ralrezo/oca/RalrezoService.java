/*
 * Bridges JavaScript calls from a Cordova web view to native Android work: scheduling a repeating
 * location service through AlarmManager, reporting its status and stored sessions, queueing file
 * downloads, and showing date and time pickers. Every call enters through execute, which routes by
 * action name and answers through the supplied CallbackContext. Tracking settings are written to
 * the "OCApp" shared preferences, which getStatus reads back. The scheduled service is found again
 * by rebuilding its PendingIntent with the fixed request code LOCATION_PID. When location
 * permission is missing, the arguments and callback are parked in fields, and the start is
 * replayed from onRequestPermissionResult.
 */
package com.ralrezo.oca;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalrezoService extends CordovaPlugin {

    /**
     * Request code for the location permission prompt; onRequestPermissionResult matches on it to
     * replay a parked start.
     */
    public static final int LOCATION_REQ_CODE = 0;

    /**
     * Static, so it outlives this plugin instance; it is set on every start, and by getStatus when
     * tracking is active but no callback is held.
     */
    public static CallbackContext locationCallback;
	/**
	 * Alarm target of the current schedule; repeater cancels it before a new schedule is set.
	 */
	private PendingIntent locationService;
	private AlarmManager repeater;
	/**
	 * Fixed request code shared by every PendingIntent.getService call here; the lookups in
	 * getStatus and stopLocationTracking only find the scheduled service because they use this
	 * code and an intent for the same service class.
	 */
	private final int LOCATION_PID = 664568;
	private int currentSessionID;
	private LocationStorage storage;

	/**
	 * Arguments and callback of a start request that is waiting on the permission prompt, read
	 * back in onRequestPermissionResult.
	 */
	JSONArray args;
	CallbackContext callback;
	/**
	 * Both are requested together, but execute checks only the fine permission when deciding
	 * whether to prompt.
	 */
	String[] permissions = {
	        Manifest.permission.ACCESS_COARSE_LOCATION,
	        Manifest.permission.ACCESS_FINE_LOCATION
	};

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
		// Storage is created only here, so the session methods rely on initialize having run.
		storage = new LocationStorage(cordova.getActivity());
		Log.d("RALREZO","intitted");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	// Only the fine location permission is checked; if it is missing, the request is parked
    	// and resumed after the user answers. The arguments are interval and duration in seconds,
    	// then the pin, device id, domain and session id strings.
    	if (action.equals("startLocationTracking")) {
    		if(cordova.hasPermission(permissions[1])) {
    			return startLocationTracking(
    					args.getInt(0), args.getInt(1), args.getString(2), args.getString(3), args.getString(4), args.getString(5),
    					callbackContext
    			);
    		}
    		this.args = args;
    		callback = callbackContext;
    		return getLocationPermission(LOCATION_REQ_CODE);

		} else if (action.equals("stopLocationTracking")) {
			return stopLocationTracking(callbackContext);
		} else if (action.equals("getStatus")) {
    		return getStatus(callbackContext);
		} else if (action.equals("addDownload")) {
			return addDownload(
					args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4),
					callbackContext
			);
		} else if (action.equals("datePicker")) {
    		return datePicker(args.getInt(0),args.getInt(1),args.getInt(2),callbackContext);
		} else if (action.equals("datetimePicker")) {
			return datetimePicker(args.getInt(0),args.getInt(1),args.getInt(2),args.getInt(3),args.getInt(4), true,callbackContext);
		} else if (action.equals("datetimeoptPicker")) {
			return datetimePicker(args.getInt(0),args.getInt(1),args.getInt(2),args.getInt(3),args.getInt(4), false,callbackContext);
		} else if (action.equals("getLocationSessions")) {
			return getLocationSessions(args.getInt(0),callbackContext);
		}
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }

	/**
	 * Dialogs must be built on the UI thread, so the work is posted there and true is returned at
	 * once; the callback is answered later by DateSetListener.
	 */
	private boolean datePicker(final int year, final int month, final int day, final CallbackContext callback) {
		final Activity activity = cordova.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DateSetListener listener = new DateSetListener(callback);
				DatePickerDialog dp = new DatePickerDialog(activity, listener,year,month,day);
				dp.show();
			}
		});
		return true;
	}

	/**
	 * Shows the date dialog and then the time dialog. The listener is primed with the given hour
	 * and minute, so when timeMandatory is true a date confirmed without touching the time still
	 * reports that starting time. With timeMandatory false, a time is added only after onTimeSet
	 * has fired.
	 */
	private boolean datetimePicker(final int year, final int month, final int day, final int hour, final int minute, final boolean timeMandatory, final CallbackContext callback) {
		final Activity activity = cordova.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DateTimeSetListener listener = new DateTimeSetListener(callback,timeMandatory);
				listener.hour = hour;
				listener.minute = minute;
				DatePickerDialog datePicker = new DatePickerDialog(activity, listener,year,month,day);
				TimePickerDialog timePicker = new TimePickerDialog(activity,listener,hour,minute,true);
				datePicker.show();
				timePicker.show();
			}
		});
		return true;
	}

    /**
     * The download runs off the UI thread through DownloadTask; the callback is answered from
     * onPostExecute, not here.
     */
    private boolean addDownload(String title, String uri, String path, String sessionID, String mime, final CallbackContext callback) throws JSONException {
		new DownloadTask(cordova,title,uri,path,sessionID,mime,callback).execute();
        return true;
    }

	/**
	 * With FLAG_NO_CREATE, getService returns null instead of creating an intent, so a non-null
	 * result means a service PendingIntent with LOCATION_PID still exists; that is taken as
	 * tracking being active.
	 */
	private boolean getStatus(CallbackContext callback) throws JSONException {
		Intent serviceIntent = new Intent(cordova.getActivity(), LocationService.class);
		PendingIntent service = PendingIntent.getService(cordova.getActivity(),LOCATION_PID, serviceIntent, PendingIntent.FLAG_NO_CREATE);
		boolean isLocating = service != null;

		JSONObject status = new JSONObject();

		SharedPreferences settings = cordova.getActivity().getSharedPreferences("OCApp", Activity.MODE_PRIVATE);
		status.put("deviceId", settings.getString("deviceId", ""));
		status.put("pin", settings.getString("pin",""));
		// Defaults of 300 and 900 seconds are reported when nothing has been stored yet.
		status.put("interval", settings.getInt("interval",300));
		status.put("duration", settings.getInt("duration",900));

		status.put("lastCommsError", settings.getString("lastCommsError",""));
		status.put("lastCommsStatus", settings.getLong("lastCommsStatus",0L));
		status.put("lastSent", settings.getLong("lastSent",0L));
		status.put("isTracking",isLocating);
		// until is in milliseconds since the epoch, as written by startLocationService.
		if(isLocating) {
			status.put("until", settings.getLong("until",0L));
		}

		PluginResult pr = new PluginResult(PluginResult.Status.OK,status);
		// If tracking is running but no update callback is held, this call's callback is adopted
		// and kept open for further results.
		if(locationCallback == null && isLocating) {
			locationCallback = callback;
			pr.setKeepCallback(true);
		}
		callback.sendPluginResult(pr);

		return true;
	}

	private boolean startLocationTracking(int interval, int duration, String pin, String deviceId, String domain, String sessionID, final CallbackContext callback) throws JSONException {

    	// A negative interval is answered with an error and leaves any running schedule untouched.
    	// Zero passes and starts the service, but no session is recorded for it.
    	if( interval >= 0 ) {

    		// Cancels the previous alarm so that a restart does not leave two repeating alarms.
    		if (repeater != null) {
    			repeater.cancel(locationService);
    		}

    		locationCallback = callback;

			// Absent values arrive as the literal text "null" and are turned into real nulls
			// before they are stored in preferences.
			pin = (pin.equals("null") ? null : pin);
			domain = (domain.equals("null") ? null : domain);
			sessionID = (sessionID.equals("null") ? null : sessionID);

    		startLocationService(interval,  duration,  pin, deviceId,  domain, sessionID);

			// An empty OK result with keepCallback acknowledges the start and leaves the callback
			// open for later results.
			PluginResult progress = new PluginResult(PluginResult.Status.OK);
    		progress.setKeepCallback(true);
    		Log.d("CALLBACK","Sending okay to acknowledge kickoff");
    		callback.sendPluginResult(progress);


    	} else {
    		callback.error(LOCATION_REQ_CODE);
    	}

        return true;
    }

    /**
     * Cancelling the PendingIntent stops later alarm deliveries. The AlarmManager entry is also
     * cleared when this instance still holds repeater. Success is reported even when nothing was
     * running.
     */
    private boolean stopLocationTracking(CallbackContext callback) {

		Intent serviceIntent = new Intent(cordova.getActivity(), LocationService.class);
		PendingIntent service = PendingIntent.getService(cordova.getActivity(),LOCATION_PID, serviceIntent, PendingIntent.FLAG_NO_CREATE);

		if (service != null) service.cancel(); // stop pending intent
    	if(repeater!= null && service != null) {
    		repeater.cancel(service); // cancel the reschedule
    		repeater = null;
    	}

    	callback.success();

    	return true;
	}

    /**
     * Persists the settings, creates a storage session and schedules LocationService to repeat
     * every interval, with a stop time carried in the intent.
     */
    private void startLocationService( int interval, int duration, String pin, String deviceId, String domain, String sessionID) {

		Activity activity = cordova.getActivity();

		// store pin and device id
		SharedPreferences settings = activity.getSharedPreferences("OCApp",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pin",pin);
		editor.putString("deviceId",deviceId);
		editor.putString("sessionID", sessionID);
		editor.putString("domain", domain);
		editor.putInt("interval", interval);
		editor.putInt("duration", duration);

    	// From here on, interval is in milliseconds: 300 becomes 300000, and that millisecond
    	// value is what the session records and the alarm uses.
    	interval *= 1000; // ms

        // get current time 
        Calendar calendar = Calendar.getInstance();

        repeater = (AlarmManager)cordova.getActivity().getSystemService(Context.ALARM_SERVICE);

        // add in calendar interval for location service
        Intent serviceIntent = new Intent(activity, LocationService.class);
        serviceIntent.putExtra("interval", interval);

        // generate until date to end calls
        Calendar untilCalendar = Calendar.getInstance();
        Date today = new Date();
        untilCalendar.setTime(today);
        untilCalendar.add(Calendar.SECOND, duration);
        Date untilTime = untilCalendar.getTime();

        // add until to intent for cancellation
        serviceIntent.putExtra("until", untilTime);
        editor.putLong("until",untilTime.getTime());
        // commit writes synchronously, so getStatus sees every value stored above as soon as this
        // returns.
        editor.commit();

		// A session id of 0 marks a run with no stored session; only a positive interval gets one.
		currentSessionID = 0;
		if(interval > 0) {
			SessionData sessionData = storage.createSession(interval,duration, domain);
			currentSessionID = sessionData.id;
		}
		serviceIntent.putExtra("currentSessionID", currentSessionID);

		// FLAG_CANCEL_CURRENT replaces any existing intent so the new extras take effect. The
		// second call, with FLAG_NO_CREATE, returns that same intent without creating another.
		locationService = PendingIntent.getService(cordova.getActivity(), LOCATION_PID, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		locationService = PendingIntent.getService(cordova.getActivity(), LOCATION_PID, serviceIntent, PendingIntent.FLAG_NO_CREATE);

        // fire alarm
        repeater.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, locationService);
    }

    /**
     * optionalSessionId is passed straight to storage, which decides how the results are filtered.
     */
    private boolean getLocationSessions(int optionalSessionId,CallbackContext callback) {
		JSONArray results = storage.getSessions(optionalSessionId);
		PluginResult presult = new PluginResult(PluginResult.Status.OK, results);
		callback.sendPluginResult(presult);
		return true;
	}

	/**
	 * The user's answer arrives asynchronously in onRequestPermissionResult; returning true tells
	 * Cordova the action was handled.
	 */
	protected boolean getLocationPermission(int requestCode)
	{

		cordova.requestPermissions(this, requestCode, permissions);
		return true;
	}

	@Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denial fails the parked request with an error message, and no start is
        // attempted.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                this.callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "OCA does not have permission to access location services"));
                return;
            }
        }

		// Replays the parked start with the args and callback that execute saved.
		switch(requestCode)
        {
            case LOCATION_REQ_CODE:
			startLocationTracking(
					args.getInt(0),args.getInt(1),args.getString(2), args.getString(3), args.getString(4), args.getString(5), this.callback
			);
			break;
        }
    }

	/**
	 * Downloads a file, through the system download manager or, behind a proxy, by copying the stream directly.
	 */
	class DownloadTask extends AsyncTask<Void, Void, Boolean> {

		private CordovaInterface cordova;
		private CallbackContext callback;

        private Exception exception;
		private String title;
		private String uri;
		private String path;
		private String sessionID;
		private String mime;

		public DownloadTask(CordovaInterface cordova, String title, String uri, String path, String sessionID, String mime, CallbackContext callback) {
			this.cordova = cordova;
			this.callback = callback;
			this.title = title;
			this.uri = uri;
			this.path = path;
			this.sessionID = sessionID;
			this.mime = mime;
		}

        /**
         * A HEAD request decides the route first. A proxied connection, or HTTPS on platforms
         * before Ice Cream Sandwich, is copied by hand; anything else goes to the system download
         * manager. Any exception is kept and turns into false.
         */
        protected Boolean doInBackground(Void... unused) {
            try {
				URL url = new URL(uri);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("HEAD");
				connection.connect();
				if (connection.usingProxy() || (url.getProtocol().equals("https") && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
					proxyDownload(title,url,path,sessionID,mime);
				} else {
					managerDownload(title,uri,path,sessionID);
				}
				return true;
            } catch( Exception e) {
                this.exception = e;
                return false;
            }
        }

        /**
         * Runs on the UI thread after doInBackground; the ERROR result carries no message, so the
         * exception text is not sent back.
         */
        protected void onPostExecute(Boolean succeed) {

			PluginResult result = new PluginResult((succeed ? PluginResult.Status.OK : PluginResult.Status.ERROR));
			callback.sendPluginResult(result);

        }

		/**
		 * Copies the download into the file at the given path (with its 5-character scheme prefix stripped).
		 */
		private void proxyDownload(String title, URL url, String path, String sessionID, String mime) throws IOException {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection)url.openConnection();

				// pass the session on to the server
				connection.setRequestProperty("X-Session-ID", sessionID);

				// For example "file:/sdcard/a.pdf" becomes "/sdcard/a.pdf".
				String filePath = path.substring(5);
				InputStream input = null;
				OutputStream output = null;
				try {
					input = new BufferedInputStream(connection.getInputStream());
					byte data[] = new byte[1024];
					// total counts the bytes written, so the completed download can be registered
					// with its length.
					long total = 0;
					int count;
					output = new FileOutputStream(filePath);
					while ((count = input.read(data, 0, 1024)) != -1) {
						total += count;
						output.write(data, 0, count);
					}
					input.close();
					output.close();

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						DownloadManager downloadManager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
						// Registers the file already written so that it appears in the system
						// downloads list, with a completion notification.
						downloadManager.addCompletedDownload(title, title, true, mime, filePath, total, true);
					} else {
						// log the success
						Toast.makeText(cordova.getActivity(), "File saved as Downloads/" + title, Toast.LENGTH_LONG).show();
					}

				} finally {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		/**
		 * Queues the download with the system download manager.
		 */
		private void managerDownload(String title, String uri, String path, String sessionID) {
			DownloadManager downloadManager = (DownloadManager)cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));

			// The same session header is sent as on the proxied route.
			request.addRequestHeader("X-Session-ID",sessionID);

			request.setDestinationUri(Uri.parse(path));

			// Before Honeycomb the older notification calls are used. From Honeycomb on, the
			// notification stays after completion and the file is offered to the media scanner.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				request.setShowRunningNotification(true);
				request.setVisibleInDownloadsUi(true);
			} else {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.allowScanningByMediaScanner();
			}

			// enqueue returns at once while the manager downloads in the background, so the task
			// reports success when the download is queued, not when it completes.
			downloadManager.enqueue(request);
		}



	}

	/**
	 * Serves both dialogs of datetimePicker. The result is sent from onDateSet, so a chosen time
	 * is included only if it was set before the date was confirmed.
	 */
	private final class DateTimeSetListener implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
		private final CallbackContext callbackContext;
		private final boolean timeMandatory;
		private int hour;
		private int minute;
		private boolean timeSet;

		private DateTimeSetListener(final CallbackContext callbackContext, boolean timeMandatory) {
			this.callbackContext = callbackContext;
			this.timeMandatory = timeMandatory;
		}

		@Override
		public void onDateSet(final DatePicker view, final int year,
							  final int month, final int dayOfMonth) {
			// The picker's month is zero-based, hence the +1. Nothing is zero-padded, so month
			// index 2, day 7, hour 9 and minute 5 give "/3/7 9:5" after the year.
			String datetime = year + "/" + (month+1) + "/" + dayOfMonth + (timeMandatory || timeSet ? " " + hour + ":" + minute : "");
			callbackContext.success(datetime);
		}

		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
			// Only stores the time; nothing is sent until a date is set.
			this.hour = hourOfDay;
			this.minute = minute;
			this.timeSet = true;
		}
	}

	/**
	 * Used by datePicker; it formats the date the same way as DateTimeSetListener, without a time
	 * part.
	 */
	private final class DateSetListener implements DatePickerDialog.OnDateSetListener {
		private final CallbackContext callbackContext;
		private DateSetListener(final CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		@Override
		public void onDateSet(final DatePicker view, final int year,
							  final int month, final int dayOfMonth) {
			String date = year + "/" + (month+1) + "/" + dayOfMonth;
			callbackContext.success(date);
		}
	}
}
