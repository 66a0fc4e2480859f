/*
 * Gets this install's push token off the UI thread and registers it with the dispatch server,
 * together with the customer's number and userpin, through AsyncedServerResponses under a phase of
 * its own (manageAsyncResults has no case for it, so the reply is only logged).
 */
package com.elsario.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elsario.AsyncedServerResponses;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushRegistrator {

    // Sender id of the app's push project, under which the token is issued
    private static final String SENDER_ID = "elsario-dispatch";

    private static final String TAG = "com.autotaxi";

    Context localContext;

    public PushRegistrator(Context context) {
        localContext = context;
    }

    public void registerPushNotifications(final String number, final String pin) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(localContext).register(SENDER_ID);
                } catch (IOException e) {
                    Log.e(TAG, "Push registration failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token != null) {
                    String url = "http://api.dispatch.example/develop/scripts/elsario2/register.php?action=registerpush&number="
                            + number + "&userpin=" + pin + "&token=" + token;
                    new AsyncedServerResponses(localContext, "registerPush").execute(url);
                }
            }
        }.execute();
    }
}
