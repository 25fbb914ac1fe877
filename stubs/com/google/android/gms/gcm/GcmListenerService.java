/*
 * Stand-in for Google Play services' GcmListenerService, which no registry here serves. The push
 * host starts this Service with a delivered message as the intent's extras ("from" names the
 * sender); the message is handed to onMessageReceived off the main thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Every start intent's extras are handled as a message, without checking its action or
        // message type, unlike Play services.
        final Bundle data = (intent != null && intent.getExtras() != null) ? intent.getExtras() : new Bundle();
        final String from = data.getString("from");
        data.remove("from");

        new Thread(() -> {
            onMessageReceived(from, data);
            stopSelf(startId);
        }).start();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
