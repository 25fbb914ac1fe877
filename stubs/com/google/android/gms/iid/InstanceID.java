/*
 * Stand-in for Google Play services' InstanceID, which no registry here serves: gives the device's
 * push token, made once per install (per entity and scope) and kept in the app's preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Gives a local random UUID, with no network call and no IOException, unlike Play services'
     * blocking getToken.
     */
    public String getToken(String authorizedEntity, String scope) {
        String key = authorizedEntity + "|" + scope;
        String token = mStore.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mStore.edit().putString(key, token).commit();
        }
        return token;
    }
}
