package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elsario.push.GcmIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// A push message handed to the app as the push service hands it
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class)
public class PushTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void appStarted() {
        controller = AppRunner.launch();
        activity = controller.get();
    }

    void push(String title, String subtitle) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "dispatch").putExtra("title", title).putExtra("subtitle", subtitle);
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
    }

    String stored() {
        return new DataStorage(activity).getData("push");
    }

    @Test
    public void aMessageInFrontIsShownAtOnceAndNotifiedWithTheAppToOpen() throws Exception {
        push("Taxi", "Your taxi arrives in 3 minutes");
        AppRunner.waitUntil(() -> AppRunner.latestDialog().findViewById(com.elsario.amaliadart.R.id.tv_alert) != null);
        assertEquals("Your taxi arrives in 3 minutes", AppRunner.alertText());
        assertEquals("empty", stored());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Taxi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your taxi arrives in 3 minutes", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aMessageInTheBackgroundIsShownOnceAtTheNextResume() throws Exception {
        controller.pause();
        final Dialog before = AppRunner.latestDialog();
        push("Taxi", "Driver Kostas is on his way");
        AppRunner.waitUntil(() -> "Driver Kostas is on his way".equals(stored()));
        assertSame(before, AppRunner.latestDialog());

        controller.resume();
        assertEquals("Driver Kostas is on his way", AppRunner.alertText());
        Dialog shown = AppRunner.latestDialog();
        controller.pause().resume();
        assertSame(shown, AppRunner.latestDialog());
    }
}
