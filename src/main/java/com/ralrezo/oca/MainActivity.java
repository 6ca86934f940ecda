/*
 * Hosts the Cordova web app and hands launch data to its JavaScript. A share (ACTION_SEND) stores
 * the stream URI and a type prefix, and a view (ACTION_VIEW) stores the data URI. handleIntent
 * does nothing until the onPageFinished message sets pageFinished; it is tried on creation, on
 * that message and on each new view intent. Stored values are escaped, sent as one JavaScript call
 * and then cleared, so each is delivered once.
 */
package com.ralrezo.oca;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    private String sendIntentUri;
    private String sendIntentType;
    private String schemeUri;
    /**
     * Stays true once set, so later view intents are dispatched immediately.
     */
    private Boolean pageFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sendIntentType = null;
        sendIntentUri = null;

        super.onCreate(savedInstanceState);
        super.init();
        super.loadUrl(Config.getStartUrl());
        Log.d("INTENT", "LOADING OCAPP");
        parseIntent();
    }

    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            schemeUri = intent.getData().toString();
            handleIntent();
        }
    }

    private void parseIntent() {
        Intent intent = this.getIntent();

        if (intent != null) {
            if (intent.getAction().equals(Intent.ACTION_SEND)) {
                String type = intent.getType();
                Uri uri       = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Rebuilds the URI string from the scheme and the encoded scheme-specific part,
                // which drops any fragment.
                sendIntentUri  = "" + uri.getScheme() + ":" + uri.getEncodedSchemeSpecificPart();
                // Keeps the first five characters of the MIME type: "image/png" gives "image" and
                // "video/mp4" gives "video".
                sendIntentType = type.substring(0, 5);
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                schemeUri = intent.getData().toString();
            }
        }
        handleIntent();
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (id.equals("onPageFinished")) {
            pageFinished = true;
            handleIntent();
        }
        return super.onMessage(id, data);
    }

    private void handleIntent() {
        // only do special actions if this activitiy has just been launched from an android intent e.g. file share
        if (pageFinished == false) {
            return;
        }

        // A pending share takes precedence over a pending scheme URI; the scheme URI stays stored
        // for a later call.
        if (sendIntentUri != null) {                      // for sharing action
            appView.sendJavascript("media.launchFromIntent('" + jsEscape(sendIntentType) + "' ,'" + jsEscape(sendIntentUri) + "')");
            sendIntentType = null;
            sendIntentUri  = null;
        } else if (schemeUri != null) {                  // for custom uri schemes
            appView.sendJavascript("handleOpenURL('" + jsEscape(schemeUri) + "')");
            schemeUri = null;
        }
    }

    /**
     * escapes a value for use inside a single-quoted javascript string
     */
    private static String jsEscape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
    }
}
