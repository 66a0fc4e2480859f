/*
 * Stand-in for GcmListenerService of Google's play-services-gcm, which no registry serves. The push
 * service starts it with a com.google.android.c2dm.intent.RECEIVE intent whose extras are the
 * message; it hands the sender ("from") and the extras to onMessageReceived on a worker thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(data.getString("from"), data);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
