/*
 * Stand-in for GoogleCloudMessaging of Google's play-services-gcm, which no registry serves.
 * register answers a push token made once for this install and kept in the app's preferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        SharedPreferences preferences = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = senderIds[0] + "-" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
