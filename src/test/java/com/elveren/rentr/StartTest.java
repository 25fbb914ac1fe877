/*
 * Checks that launching LandingActivity gives a RentrActivity whose WebView loads the Android home
 * page, runs JavaScript, uses RentrWebViewClient and exposes the bridge.
 */
package com.elveren.rentr;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomePageWithTheBridge() {
        // App.start is given the launcher intent, and the activity it returns is a RentrActivity.
        RentrActivity activity = App.start(new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class));

        System.out.println("The WebView loads " + App.web(activity).getLastLoadedUrl());
        assertEquals("https://android.rentr.com/", App.web(activity).getLastLoadedUrl());
        assertTrue(App.web(activity).getWebViewClient() instanceof RentrWebViewClient);
        // The very object that getWebAppInterface returns must be the one registered under
        // "RentrWebAppInterface".
        assertSame(activity.getWebAppInterface(), App.web(activity).getJavascriptInterface("RentrWebAppInterface"));
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
    }
}
