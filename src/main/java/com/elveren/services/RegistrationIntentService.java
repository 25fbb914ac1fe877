/*
 * Runs on the IntentService's worker thread, so the blocking token fetch and the POST stay off the
 * UI thread; RentrActivity.launchNotificationRegistration starts it.
 */
package com.elveren.services;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elveren.utils.PostManager;
import com.elveren.utils.QuickstartPreferences;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;

/**
 * Gets the device's push token and posts it, with the signed-in user's token, to the address that
 * the sign-in gave. Records in the default preferences whether the server took it, then tells
 * in-app listeners that registration is complete.
 */
public class RegistrationIntentService extends IntentService {

    public static final String KEY_DEVICE_TOKEN = "device_token";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_DEVICE_TOKEN, InstanceID.getInstance(this).getToken(getPackageName(), "GCM"));

        // withToken adds the signed-in user's token next to device_token; any IO failure or
        // non-2xx status gives false.
        boolean sent = PostManager.getInstance().POST(PostManager.getInstance().getAsset(), params, true);
        // Written on success and failure alike, so a failed attempt overwrites an earlier true;
        // apply saves asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();

        // Sent after the flag is stored in memory, so listeners that read the preference see this
        // outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
