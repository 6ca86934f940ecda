/*
 * Starts MainActivity through Page and checks the script it queues for the page: the start URL, a
 * shared stream handed on only once the page has finished, and VIEW URLs passed to handleOpenURL.
 */
package com.ralrezo.oca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheStartPage() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        WebView view = (WebView) page.webView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void shareIsSentOnceAfterThePageFinished() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/it's/1"));
        Page page = new Page(share);
        // Before onPageFinished the share is held back.
        assertEquals("", page.messages());

        page.finished();
        String js = "media.launchFromIntent('image' ,'content://media/it\\'s/1')";
        // The encoded message is its length, here the script plus one for the J, then a space; the
        // apostrophe in the URI arrives escaped with a backslash.
        assertEquals(js.length() + 1 + " J" + js, page.messages());

        page.finished();
        assertEquals("", page.messages());
    }

    @Test
    public void viewIntentsCallHandleOpenUrl() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("com.ralrezo.oca://open?id=1")));
        page.finished();
        assertTrue(page.messages().endsWith("JhandleOpenURL('com.ralrezo.oca://open?id=1')"));

        // An intent delivered to the running activity is passed on without another onPageFinished.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.ralrezo.oca://next")));
        assertTrue(page.messages().endsWith("JhandleOpenURL('com.ralrezo.oca://next')"));
    }
}
