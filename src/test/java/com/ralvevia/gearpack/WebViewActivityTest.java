/*
 * Opens the web page activity under Robolectric with a URL extra and checks the page load, the
 * loading spinner, what a load error does with the back button disabled or allowed, and how links
 * are handled. Robolectric's WebView loads nothing, so the tests take the WebViewClient the
 * activity set and call its callbacks directly. The ShadowWebView records the loaded URL, and the
 * shadow activity records any intent the activity starts.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Job 13: gpWebViewActivity started with an Intent and its "url" extra. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * disableTitle is always true here; setup() takes the activity through create, start and
     * resume before it is returned.
     */
    private static ActivityController<gpWebViewActivity> open(boolean disableBackButton) {
        Intent intent = new Intent().putExtra("url", "https://example.com/news.html")
                .putExtra("disableBackButton", disableBackButton).putExtra("disableTitle", true);
        return Robolectric.buildActivity(gpWebViewActivity.class, intent).setup();
    }

    private static WebView webView(gpWebViewActivity activity) {
        // The WebView must be the first child of the content view; any other view there makes the
        // cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theActivityShowsThePageAndALoadErrorClosesItWhenBackIsDisabled() {
        gpWebViewActivity activity = open(true).get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://example.com/news.html", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadow.getWebViewClient();
        // A "Loading..." spinner shows while the page loads.
        client.onPageStarted(web, "https://example.com/news.html", null);
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        client.onPageFinished(web, "https://example.com/news.html");
        assertFalse(spinner.isShowing());
        assertFalse(activity.isFinishing());
        // The four-argument onReceivedError is called; with back disabled, this error finishes the
        // activity.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/news.html");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorKeepsThePageWhenBackIsAllowedAndLinksCloseOrGoToTheStore() {
        gpWebViewActivity activity = open(false).get();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/news.html");
        assertFalse(activity.isFinishing());
        // Ordinary links load in place; market:// goes to the store; close:// closes.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/more.html"));
        // true means the client handled the link by starting an ACTION_VIEW intent, which the
        // shadow records.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example", store.getDataString());
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(web, "close://"));
        assertTrue(activity.isFinishing());
    }
}
