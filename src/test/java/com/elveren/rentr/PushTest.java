/*
 * Tests the push path from end to end against the local server that App.serve starts, whose posts
 * App.received holds as "path params" strings. Signing in through the bridge stores the token and
 * user and starts RegistrationIntentService, which posts the device token. A push then reaches
 * RentrGcmListenerService, which, for the signed-in user only, shows a notification, reloads the
 * WebView and posts a confirmation. A tapped notification reopens the app on the push's URL.
 */
package com.elveren.rentr;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elveren.services.RegistrationIntentService;
import com.elveren.services.RentrGcmListenerService;
import com.elveren.utils.PostManager;
import com.elveren.utils.QuickstartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    RentrActivity activity;
    ShadowNotificationManager notifications;
    /**
     * Sent as the push's "url". One test changes it between pushes; JUnit makes a new instance per
     * test, so the change never leaks.
     */
    String url = "http://localhost/issues/5";

    @Before
    public void signIn() throws Exception {
        App.serve();
        activity = App.start((String) null);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Signs in user 42; the asset is where the device token will be posted.
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"serverEvent\",\"event\":\"didLoginUser\",\"token\":\"t0k\",\"user\":42,\"asset\":\"http://localhost/devices\"}"));
    }

    /** Delivers a push as the push host does, and waits until the service is done with it. */
    private List<Notification> push(String user, String locArgs) throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("user", user);
        data.putString("loc-key", "ISSUE_RAISED");
        // With no loc-args the key is left out entirely, not set to null.
        if (locArgs != null)
            data.putString("loc-args", locArgs);
        data.putString("url", url);
        data.putString("confirm", "http://localhost/confirm/9");
        // The message is handled on its own thread, so the test waits for stopSelf before it reads
        // the notifications.
        RentrGcmListenerService service = Robolectric.buildService(RentrGcmListenerService.class, new Intent().putExtras(data)).create().startCommand(0, 1).get();
        App.waitFor(() -> shadowOf(service).isStoppedBySelf());
        return notifications.getAllNotifications();
    }

    @Test
    public void signInRegistersTheDeviceForPushes() throws Exception {
        assertEquals("t0k", PostManager.getInstance().getToken());
        assertEquals(42, PostManager.getInstance().getUser());

        // A one-element array lets the receiver set a flag from inside the anonymous class.
        boolean[] complete = new boolean[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] = true;
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

        // Robolectric only records the started service, so the test builds and starts it itself.
        Intent registration = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        App.waitFor(() -> complete[0]);

        String post = App.received.get(0);
        assertTrue(post.startsWith("/devices "));
        assertTrue(post.contains("token=t0k"));
        // 36 characters of hex and hyphens is a UUID's shape, as the InstanceID stub makes.
        assertTrue(post.matches(".*device_token=[0-9a-f-]{36}.*"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void pushForTheUserNotifiesReloadsAndConfirms() throws Exception {
        Notification notification = push("42", "[\"Leaking tap\"]").get(0);

        assertEquals("Rentr", notification.extras.getString(Notification.EXTRA_TITLE));
        // The first loc-args element fills the %1$s in the text.
        assertEquals("New issue raised: Leaking tap", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
        assertEquals(1, App.web(activity).getReloadInvocations());
        // Only the confirm URL's path is posted, with the signed-in token.
        assertEquals("/confirm/9 token=t0k", App.received.get(0));
    }

    @Test
    public void tappedNotificationOpensTheLatestPushsPage() throws Exception {
        push("42", "[\"Leaking tap\"]");
        url = "http://localhost/issues/6";
        // After two pushes get(0) must be the second one's notification, whose tap carries
        // issues/6.
        Notification notification = push("42", "[\"Broken boiler\"]").get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());
        // Starting the saved tap intent must load that URL unchanged.
        assertEquals("http://localhost/issues/6", App.web(App.start(tap)).getLastLoadedUrl());
    }

    @Test
    public void pushWithoutLocArgsShowsTheTypeText() throws Exception {
        // Without loc-args the format placeholder is shown as it is.
        assertEquals("New issue raised: %1$s", push("42", null).get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushForAnotherUserShowsNothing() throws Exception {
        // User 41 is not the signed-in 42, so there is no notification and no confirmation post.
        assertTrue(push("41", "[\"Leaking tap\"]").isEmpty());
        assertTrue(App.received.isEmpty());
    }
}
