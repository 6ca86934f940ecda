package com.ralrezo.oca;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity started as Robolectric starts it, with the test playing the page's part: the bridge
 * mode that cordova.js chooses, the exec calls it sends, the messages it reads back.
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private int calls;

    public Page(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(controller.get());
        Field messages = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        messages.setAccessible(true);
        queue = (NativeToJsMessageQueue) messages.get(webView);
        queue.setBridgeMode(0);
    }

    /** Posts onPageFinished as the web view client does. */
    public void finished() {
        webView.getPluginManager().postMessage("onPageFinished", webView.getUrl());
    }

    /** Sends exec as cordova.js does and gives the callback id. */
    public String exec(String service, String action, String argsJson) {
        String callbackId = service + ++calls;
        webView.getPluginManager().exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    /** What is queued for the page now, after the main looper has run what is due. */
    public String messages() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder all = new StringBuilder();
        for (String m = queue.popAndEncode(false); m != null; m = queue.popAndEncode(false)) {
            all.append(m);
        }
        return all.toString();
    }

    /** Waits up to ten seconds for a message that holds the text, and gives all read till then. */
    public String await(String text) throws InterruptedException {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 200 && all.indexOf(text) < 0; i++) {
            all.append(messages());
            Thread.sleep(50);
        }
        return all.toString();
    }
}
