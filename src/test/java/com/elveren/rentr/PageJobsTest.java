/*
 * Robolectric tests that drive RentrActivity's WebViewClient and JavaScript bridge directly, then
 * check what the activity did: intents it started, whether it is finishing, the loading HUD's
 * visibility, its options menu, its back key and the URLs its WebView loaded. Each test gets a
 * fresh activity and client from start(). Bridge calls run inside App.js, and results are read
 * back through App.web. Links on rentr.com are expected to load on android.rentr.com, as the menu
 * and back tests show.
 */
package com.elveren.rentr;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebViewClient;

import com.elveren.utils.PostManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    RentrActivity activity;
    WebViewClient client;

    @Before
    public void start() {
        activity = App.start((String) null);
        // The client is taken once per test; tests call its callbacks themselves rather than
        // navigating the WebView.
        client = App.web(activity).getWebViewClient();
    }

    /**
     * Returns "action data" for the activity the URL started, for example
     * "android.intent.action.VIEW tel:0123". Each call takes one intent off the queue; if none was
     * started, the null intent throws and fails the test.
     */
    private String openedOutside(String url) {
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void linksGoOutsideStayOrDismiss() {
        assertEquals("android.intent.action.VIEW tel:0123", openedOutside("tel:0123"));
        assertEquals("android.intent.action.VIEW geo:0,0?q=Leeds", openedOutside("geo:0,0?q=Leeds"));
        // badrentr.com ends in "rentr.com" yet must still open outside the app.
        assertEquals("android.intent.action.VIEW https://badrentr.com/", openedOutside("https://badrentr.com/"));

        // False means the WebView loads the page itself, both on android.rentr.com and on bare
        // rentr.com.
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, "https://android.rentr.com/home"));
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, "https://rentr.com/"));
        // An empty queue proves that neither link that stays started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The dismiss link is claimed like an outside link, but it finishes the screen and starts
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "app://dismiss"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadShowsTheErrorPageWithReloadAndDismiss() {
        client.onPageStarted(activity.mWebView, "https://android.rentr.com/lease", null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The page is expected to show the description and
        // to link back to the failing URL.
        client.onReceivedError(activity.mWebView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://android.rentr.com/lease");

        // The error page arrives through loadDataWithBaseURL, so it is read from that call and not
        // from the last loaded URL.
        String html = App.web(activity).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Something went wrong"));
        assertTrue(html.contains("Error: net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(html.contains("<a href=\"https://android.rentr.com/lease\">Try again</a>"));
        assertTrue(html.contains("<a href=\"app://dismiss\">Close</a>"));
    }

    @Test
    public void hudShowsWhileLoading() throws Exception {
        View hud = activity.findViewById(R.id.hud);
        client.onPageStarted(activity.mWebView, "https://android.rentr.com/", null);
        // The page callbacks may change visibility later, so the test polls; the bridge requests
        // below are checked straight after App.js returns.
        App.waitFor(() -> hud.getVisibility() == View.VISIBLE);
        client.onPageFinished(activity.mWebView, "https://android.rentr.com/");
        App.waitFor(() -> hud.getVisibility() == View.GONE);

        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"showPageLoading\"}"));
        assertEquals(View.VISIBLE, hud.getVisibility());
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"hidePageLoading\"}"));
        assertEquals(View.GONE, hud.getVisibility());
    }

    @Test
    public void menuItemOpensItsPageOnTheAndroidSite() throws Exception {
        // menuSetup takes a JSON array of {text, url}, and each element becomes one options item.
        App.js(() -> activity.getWebAppInterface().menuSetup("[{\"text\":\"Help\",\"url\":\"https://rentr.com/help\"}]"));
        ShadowActivity shadow = shadowOf(activity);
        Menu menu = shadow.getOptionsMenu();
        assertEquals("Help", menu.getItem(0).getTitle());

        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        // The load is posted to the main looper, so the looper must run before the URL is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://android.rentr.com/help", App.web(activity).getLastLoadedUrl());

        // Input that is not JSON, or the literal null, must leave an empty menu rather than throw
        // or keep the old items.
        App.js(() -> activity.getWebAppInterface().menuSetup("not json"));
        assertEquals(0, activity.getWebAppInterface().getMenu().length());
        App.js(() -> activity.getWebAppInterface().menuSetup("null"));
        assertEquals(0, activity.getWebAppInterface().getMenu().length());
    }

    @Test
    public void backKeyGoesToTheBackTargetElseLeaves() throws Exception {
        App.js(() -> activity.getWebAppInterface().backSetup("[{\"text\":\"Back\",\"url\":\"https://rentr.com/properties\"}]"));
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://android.rentr.com/properties", App.web(activity).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // An empty array clears the back target, so the next back press finishes the screen
        // instead of loading a page.
        App.js(() -> activity.getWebAppInterface().backSetup("[]"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissClosesTheScreen() throws Exception {
        App.js(() -> activity.getWebAppInterface().dismiss());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void capabilitiesArePublishedToThePage() throws Exception {
        // The callback path names where the page expects the reply.
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"requestCapabilities\",\"callback\":\"/receive/app/caps\"}"));

        // The reply reaches the page as a javascript: URL loaded into the WebView; App.published
        // reads its JSON back, and "publish" echoes the callback.
        assertTrue(App.web(activity).getLastLoadedUrl().startsWith("javascript:"));
        JSONObject reply = App.published(activity);
        assertEquals("/receive/app/caps", reply.getString("publish"));
        assertEquals("1.0.14", reply.getJSONObject("capabilities").getString("DeviceAppVersion"));
        assertTrue(reply.getJSONObject("capabilities").getBoolean("DeviceIsPhone"));
    }

    @Test
    public void logoutForgetsTheUserAndLoadsThePage() throws Exception {
        // Signs user 7 in with a token first, so the logout has something to forget.
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"serverEvent\",\"event\":\"didLoginUser\",\"token\":\"t0k\",\"user\":7,\"asset\":\"http://localhost/device\"}"));
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"requestLogout\",\"asset\":\"https://android.rentr.com/login\"}"));

        // Logout must clear the token to null and the user to 0, then load the given asset.
        assertNull(PostManager.getInstance().getToken());
        assertEquals(0, PostManager.getInstance().getUser());
        assertEquals("https://android.rentr.com/login", App.web(activity).getLastLoadedUrl());
    }
}
