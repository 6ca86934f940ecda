/*
 * Cordova plugin entry point that routes JavaScript actions. The root check is answered at once;
 * each of the four key and fingerprint actions gets a fresh NGAuth, which runs on Cordova's thread
 * pool and answers later through the same callback context. The root check ORs four probes: a
 * build-tag check fixed to false, a test for a superuser app file, a scan of common su binary
 * paths, and running which su. The public cancelSig field is kept across calls, and NGAuth
 * instances read and replace it, so a later cancelBioAuth action can stop a scan that an earlier
 * action started.
 */
package com.ralrezo.encryption;

import android.os.CancellationSignal;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.KeyStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;

public class EncryptionService extends CordovaPlugin {
    /**
     * Shared handle for the fingerprint scan in progress; NGAuth creates it before authenticating
     * and sets it back to null when it sends a result, so it outlives each NGAuth instance.
     */
    public CancellationSignal cancelSig;

    private final String KEYNAME = "keystore";
    private KeyStore keystore;

    // Initialize the plugin
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    // Execute the given action called from Cordova, and pass arguments to Cordova responders
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Returns true for a recognised action and false for an unknown one or when reading the
        // arguments throws; the thread-pool actions return true at once and deliver their result
        // later.
        try {
            if (action.equals("isRooted")) {
                // Rooted is reported as the number 1 and not rooted as 0.
                callbackContext.success(isRooted() ? 1 : 0);
            } else if (action.equals("createSecretKey")) {
                final String storeKey = args.getString(0);
                final String password = args.getString(1);
                // The third argument is read as a string flag: only the exact text "true" turns
                // biometrics on, and any other value means false.
                final boolean useBio = args.getString(2).equals("true");
                // Each call gets its own NGAuth bound to this callback context, so its result
                // reaches only this JavaScript call; the work runs on the thread pool, not on the
                // thread that called execute.
                final NGAuth auth = new NGAuth(this, cordova, callbackContext, storeKey);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        auth.createSecretKey(password, useBio);
                    }
                });

            } else if (action.equals("getSecretKey")) {
                final String storeKey = args.getString(0);
                final String password = args.getString(1);
                final boolean isBio = args.getString(2).equals("true");
                final NGAuth auth = new NGAuth(this, cordova, callbackContext, storeKey);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        auth.getSecretKey(password, isBio);
                    }
                });

            } else if (action.equals("isBioAuthAvailable")) {
                // No store key is given, so both key aliases inside this NGAuth stay null.
                final NGAuth auth = new NGAuth(this, cordova, callbackContext, null);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        auth.checkBioAuthAvailable();
                    }
                });

            } else if (action.equals("cancelBioAuth")) {
                // Cancelling goes through the shared cancelSig on this plugin, not through the
                // NGAuth that started the scan, which is why a fresh instance can do it.
                final NGAuth auth = new NGAuth(this, cordova, callbackContext, null);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        auth.cancelBioAuth();
                    }
                });

            } else {    
                return false;
            }

            return true;

        } catch (Exception e) {
            // A JSONException from a missing argument also lands here: the error goes to the
            // callback and false is returned as well.
            Log.e("EncryptionService", e.getMessage(), e);
            callbackContext.error(e.getMessage());
        }

        return false;
    }

    // Check if the device is rooted
    private boolean isRooted() {

        // Each probe runs once here for logging and again in the return expression, so which su
        // may be executed twice.
        LOG.d("ROOT", checkBuildTags() ? "build tags on" : "build tags off");
        LOG.d("ROOT", checkSuperUserApk() ? "checkSuperUserApk on" : "checkSuperUserApk off");
        LOG.d("ROOT", checkFilePath() ? "checkFilePath on" : "checkFilePath off");
        LOG.d("ROOT", whichSU() ? "whichSU on" : "whichSU off");
        
        // Short-circuit OR: the first probe that reports true skips the rest.
        return checkBuildTags() || checkSuperUserApk() || checkFilePath() || whichSU();

    }

    // Build tag check is disabled and never reports root
    private boolean checkBuildTags() {
        return false;
    }

    // Check for super user app
    private boolean checkSuperUserApk() {
        final File file = new File("/system/app/Superuser.apk");
        return file.exists();
    }

    // Check for super user binary
    private boolean checkFilePath() {
        String[] paths = {
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su" };

        for (String path : paths) {
            if (new File(path).exists()) {
                LOG.d("ROOT", "file exists " + path);
                return true;
            }
        }
        return false;
    }

    // Check if super user binary is accessible
    private boolean whichSU() {      
        Process process = null;
        
        try {
            // Runs which by absolute path; any line on its standard output counts as su being
            // found.
            process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            else return false;

        } catch (Throwable e) {
            // A missing which binary, or any other failure, counts as not rooted.
            return false;
        } finally {
            // Destroying the child process in finally releases it whether or not its output was
            // read.
            if (process != null) process.destroy();
        }
    }
}
