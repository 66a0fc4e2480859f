/*
 * Exercises the login form on a fixed 360x640 dp xhdpi screen: the checks that enable register and
 * sign-in, the country list, the help image, hiding the keyboard by a tap, and Back. Each test
 * starts on the login screen after the launch screen has passed. The fixed density matters to the
 * keyboard test, whose touch coordinates are in pixels. Only the country test starts the server,
 * because it checks the number the server receives.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsario.amaliadart.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The login screen: form checks, country choice, help, keyboard, Back
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, qualifiers = "w360dp-h640dp-xhdpi")
public class LoginScreenTest {

    MainActivity activity;

    @Before
    public void onLoginScreen() {
        activity = AppRunner.launch().get();
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    // Enabled, and looks it: the two backgrounds tell the states apart
    boolean enabled(int id) {
        Button button = (Button) activity.findViewById(id);
        // The background's resource id is checked as well as the enabled flag, so an enabled
        // button drawn as disabled, or the reverse, fails.
        int look = shadowOf(button.getBackground()).getCreatedFromResId();
        assertEquals(button.isEnabled() ? R.drawable.loginbuttonpressed : R.drawable.edit_text_design, look);
        return button.isEnabled();
    }

    @Test
    public void validFieldsEnableRegisterAndSignIn() {
        // Register needs all three fields to be valid, while sign-in needs only the number and
        // e-mail. An empty name leaves sign-in enabled, and an e-mail without a dot in its domain
        // disables both.
        assertFalse(enabled(R.id.btAccept));
        AppRunner.fill(activity, "Νίκος", "6912345678", "nikos@example.gr");
        assertTrue(enabled(R.id.btAccept));
        assertTrue(enabled(R.id.btEisodos));
        AppRunner.fill(activity, "", "6912345678", "nikos@example.gr");
        assertFalse(enabled(R.id.btAccept));
        assertTrue(enabled(R.id.btEisodos));
        AppRunner.fill(activity, "Νίκος", "6912345678", "nikos@example");
        assertFalse(enabled(R.id.btAccept));
        assertFalse(enabled(R.id.btEisodos));
    }

    boolean accepted(String name, String number, String email) {
        AppRunner.fill(activity, name, number, email);
        return activity.findViewById(R.id.btAccept).isEnabled();
    }

    @Test
    public void thePatternsOfNameNumberAndEmail() {
        // The cases mark the patterns. A name may contain hyphens, apostrophes and spaces, but
        // "Al" and a name starting with a digit are refused. A number may contain hyphens but not
        // spaces; 4 digits are too few and 16 too many. The local part of an e-mail may hold . + _
        // % but not a space, and the domain may not start with a hyphen.
        assertTrue(accepted("Jo-Ann O'Neil", "69-123", "a.b+c_d%e@mail-1.example.co.uk"));
        assertFalse(accepted("Al", "69-123", "a@example.gr"));
        assertFalse(accepted("1Anna", "69-123", "a@example.gr"));
        assertFalse(accepted("Anna", "6912", "a@example.gr"));
        assertFalse(accepted("Anna", "6912345678901234", "a@example.gr"));
        assertFalse(accepted("Anna", "69 123", "a@example.gr"));
        assertFalse(accepted("Anna", "69123", "a@-example.gr"));
        assertFalse(accepted("Anna", "69123", "a b@example.gr"));
    }

    @Test
    public void aChosenCountryShowsItsFlagAndPrefixAndItsPrefixIsSent() throws Exception {
        AppRunner.startServer();
        // The country list is an AlertDialog with 12 entries. Item 1 is Cyprus, and its row shows
        // the flag as the left compound drawable.
        activity.findViewById(R.id.btCountries).performClick();
        AlertDialog countries = (AlertDialog) AppRunner.latestDialog();
        ListView list = countries.getListView();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Κύπρος", list.getAdapter().getItem(1));
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
        assertEquals(R.drawable.cyprus, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());

        // Choosing it sets the flag button's background and the shown prefix to +357.
        shadowOf(list).performItemClick(1);
        View flag = activity.findViewById(R.id.btCountries);
        assertEquals(R.drawable.cyprus, shadowOf(flag.getBackground()).getCreatedFromResId());
        assertEquals("+357", ((TextView) activity.findViewById(R.id.tvPrefix)).getText().toString());

        String typed = AppRunner.newNumber();
        AppRunner.fill(activity, "Eleni", typed, "eleni@example.com");
        activity.findViewById(R.id.btAccept).performClick();
        // The server's SMS goes to 357 followed by the typed number, so sign-up sends the chosen
        // prefix without the +.
        AppRunner.waitUntil(() -> AppRunner.pinSentTo("357" + typed) != null);
    }

    @Test
    @Config(qualifiers = "el")
    public void helpShowsTheImageOfTheDeviceLanguageUntilTouched() {
        ImageView help = (ImageView) activity.findViewById(R.id.ivHelp);
        assertEquals(View.GONE, help.getVisibility());
        activity.findViewById(R.id.btHelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(R.drawable.help_el, shadowOf(help.getDrawable()).getCreatedFromResId());
        assertNotNull(help.getAnimation());
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, help.getVisibility());
    }

    // A press on the empty lower part of the screen, released after the given time moved px lower
    boolean keyboardShownAfter(long heldMillis, int movedPx) throws InterruptedException {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown for the e-mail field first, so the test can see whether the touch
        // hides it.
        keyboard.showSoftInput(activity.findViewById(R.id.editText3), 0);
        long down = SystemClock.uptimeMillis();
        // The press lands at y 1100 px. At xhdpi the 640 dp screen is 1280 px tall, so this is in
        // its lower part.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 1100, 0));
        Thread.sleep(heldMillis); // the press is timed by the wall clock
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 1100 + movedPx, 0));
        return shadowOf(keyboard).isSoftInputVisible();
    }

    @Test
    public void onlyAShortTapHidesTheKeyboard() throws InterruptedException {
        // at xhdpi 20 px are 10 dp, within a click's 15 dp; 30 px are 15 dp, a drag
        assertFalse(keyboardShownAfter(100, 20));
        // A move of 30 px counts as a drag, and a press held 1000 ms is too long for a tap; in
        // both cases the keyboard stays.
        assertTrue(keyboardShownAfter(100, 30));
        assertTrue(keyboardShownAfter(1000, 0));
    }

    @Test
    public void backAsksToExitAndYesClosesTheApp() {
        activity.onBackPressed();
        // The exit question is exit_message, then app_name, then "?". bt_left answers yes.
        assertEquals(activity.getString(R.string.exit_message) + activity.getString(R.string.app_name) + "?", AppRunner.alertText());
        AppRunner.latestDialog().findViewById(R.id.bt_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
