/*
 * Checks the launch screen and where it leads. With nothing stored, login follows after 1.5 s of
 * looper time, and it still does after a recreate part-way through. Without a network an alert
 * offers settings or a retry. Without Play services the error dialog closes the app. The
 * PlayServicesOnDevice shadow is set per method, so only the last test runs without it.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.elsario.amaliadart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The launch screen and what follows it
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    @Config(shadows = PlayServicesOnDevice.class)
    public void nothingStoredOpensLoginAfterTheLaunchScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        // Back is ignored during the launch screen: the screen stays and the activity does not
        // finish.
        activity.onBackPressed();
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        assertFalse(activity.isFinishing());
        AppRunner.idleFor(1500);
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    @Config(shadows = PlayServicesOnDevice.class)
    public void aLaunchScreenRecreatedByTheSystemStillOpensLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreated 500 ms into the launch screen; login must still appear within another 1.5 s of
        // looper time.
        AppRunner.idleFor(500);
        MainActivity activity = controller.recreate().get();
        AppRunner.idleFor(1500);
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    @Config(shadows = PlayServicesOnDevice.class)
    public void withoutNetworkTheAlertOffersSettingsAndRetries() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept before it is cleared, so it can be put back before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = AppRunner.launch().get();
        assertEquals(activity.getString(R.string.launch_no_internet), AppRunner.alertText());
        Dialog alert = AppRunner.latestDialog();

        alert.findViewById(R.id.bt_right).performClick();
        // The right button opens the Wi-Fi settings. The left one checks again, now finds the
        // network, closes the alert and goes on to login.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        alert.findViewById(R.id.bt_left).performClick();
        AppRunner.idleFor(1500);
        assertFalse(alert.isShowing());
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    public void withoutPlayServicesTheErrorDialogClosesTheApp() {
        MainActivity activity = AppRunner.launch().get();
        Dialog error = AppRunner.latestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        // Closing the error dialog must finish the activity. The short idle lets work queued on
        // the main looper run first.
        error.dismiss();
        AppRunner.idleFor(10);
        assertTrue(activity.isFinishing());
    }
}
