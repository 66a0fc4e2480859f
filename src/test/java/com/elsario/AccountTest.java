/*
 * Drives MainActivity through account flows against the dispatch server that AppRunner starts
 * before each test. JUnit makes a new instance for every test, so each test gets a fresh random
 * number and does not collide with accounts left by earlier runs. Results are checked in three
 * places: the shown screen through getDisplayedFragment, saved values through DataStorage, and
 * what the server received or sent through lines in its log. Waits run the main looper, because
 * replies arrive from other threads.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elsario.amaliadart.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Against the dispatch server stand-in: sign-up, sign-in, auto sign-in,
// the licence text, the map page and push registration
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class)
public class AccountTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * typed is what goes into the number field. number adds the prefix 30, which sign-up sends
     * when no country is chosen; it is the key under which the server and DataStorage keep the
     * account, e.g. 30 + 6912345678 gives 306912345678.
     */
    String typed = AppRunner.newNumber(), number = "30" + typed;

    @Before
    public void serverRuns() throws Exception {
        // Starts a server only when nothing answers on port 80 yet, so one server process serves
        // later tests unless a test stops it.
        AppRunner.startServer();
    }

    void onLoginScreen() {
        // launch also lets the 1.5 s launch screen pass, so with nothing stored the login screen
        // is expected.
        controller = AppRunner.launch();
        activity = controller.get();
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    // Clicks the button and waits for the CustomAlert that the server's reply opens
    Dialog clickForAlert(View button) throws Exception {
        // The dialog shown before the click is kept so the wait can tell the reply's alert from
        // one already on screen. The tv_alert check ignores dialogs without that view.
        final Dialog before = AppRunner.latestDialog();
        button.performClick();
        AppRunner.waitUntil(() -> AppRunner.latestDialog() != before && AppRunner.latestDialog().findViewById(R.id.tv_alert) != null);
        return AppRunner.latestDialog();
    }

    Dialog answerPin(String pin) throws Exception {
        Dialog pinDialog = AppRunner.latestDialog();
        // The first sign-up reply is expected to be the PIN prompt, an alert with an input field.
        // The PIN is only typed here; the caller chooses which button sends it.
        assertEquals(activity.getString(R.string.enter_pin), AppRunner.alertText());
        ((EditText) pinDialog.findViewById(R.id.et_alert)).setText(pin);
        return pinDialog;
    }

    static String wrongPin(String pin) {
        // Any PIN other than the right one is wrong. This gives 0000, or 0001 when the right PIN
        // is itself 0000.
        return pin.equals("0000") ? "0001" : "0000";
    }

    String stored(String key) {
        // getData answers "empty" for a key that MainActivity never saved.
        return new DataStorage(activity).getData(key);
    }

    @Test
    public void signUpWithTheSmsPinOpensTheMapWhichRegistersItsPushToken() throws Exception {
        onLoginScreen();
        AppRunner.fill(activity, "Νίκος Π.", typed, "nikos@example.com");
        clickForAlert(activity.findViewById(R.id.btAccept));
        // The PIN is taken from the server's log line for the SMS to this number, and bt_left
        // submits it.
        answerPin(AppRunner.pinSentTo(number)).findViewById(R.id.bt_left).performClick();
        AppRunner.waitUntil(() -> "MAP".equals(activity.getDisplayedFragment()));

        String pin = AppRunner.pinSentTo(number);
        assertEquals(number, stored("number"));
        assertEquals(pin, stored("userpin"));
        // The map page's URL carries the stored number and userpin. startsWith leaves room for any
        // parameters after language.
        String page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://api.dispatch.example/develop/scripts/elsario2/client/map?number="
                + number + "&userpin=" + pin + "&agent=android&language=en"));
        // Push registration runs on other threads after the map opens, so the test waits until the
        // server logs a token for this number.
        AppRunner.waitUntil(() -> AppRunner.serverSaid("Push token of " + number + ": ") != null);
    }

    @Test
    public void aWrongPinOrASecondSignUpShowsTheServersAnswer() throws Exception {
        onLoginScreen();
        AppRunner.fill(activity, "Maria", typed, "maria@example.com");
        clickForAlert(activity.findViewById(R.id.btAccept));
        // A wrong PIN gets an alert of its own, and no userpin is saved because the sign-up did
        // not complete.
        clickForAlert(answerPin(wrongPin(AppRunner.pinSentTo(number))).findViewById(R.id.bt_left));
        assertEquals(activity.getString(R.string.signup2_wrong_pin), AppRunner.alertText());
        assertEquals("empty", stored("userpin"));

        // A second sign-up with the same number and e-mail gets one message. The same number with
        // another e-mail gets a different one. Neither leaves the login screen.
        clickForAlert(activity.findViewById(R.id.btAccept));
        assertEquals(activity.getString(R.string.signup_already_registered), AppRunner.alertText());
        AppRunner.fill(activity, "Maria", typed, "other@example.com");
        clickForAlert(activity.findViewById(R.id.btAccept));
        assertEquals(activity.getString(R.string.signup_used_cell), AppRunner.alertText());
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    public void signUpStatusesOfFailureShowTheirMessages() {
        onLoginScreen();
        // Calls the reply handler directly, with an empty body, under the first sign-up phase, so
        // that each failure status shows its own alert without the server producing it.
        activity.manageAsyncResults("-1", "", "signUp1");
        assertEquals(activity.getString(R.string.signup_process_fail), AppRunner.alertText());
        activity.manageAsyncResults("-3", "", "signUp1");
        assertEquals(activity.getString(R.string.signup_invalid_data), AppRunner.alertText());
    }

    @Test
    public void signInNeedsTheAccountsEmailAlsoOnARecreatedScreen() throws Exception {
        // Creates the account through the server's first sign-up step. The @ is written as %40
        // because the e-mail goes into the query string unchanged.
        String pin = AppRunner.accountOnServer(number, "anna%40example.com");
        onLoginScreen();
        AppRunner.fill(activity, "", typed, "wrong@example.com");
        clickForAlert(activity.findViewById(R.id.btEisodos));
        assertEquals(activity.getString(R.string.signin_wrong_data), AppRunner.alertText());

        // recreate destroys and rebuilds the activity as a configuration change does; the login
        // screen must come back and still sign in.
        activity = controller.recreate().get();
        assertEquals("LOGIN", activity.getDisplayedFragment());
        AppRunner.fill(activity, "", typed, "anna@example.com");
        // A successful sign-in opens no alert, so this is a plain click followed by a wait for the
        // map.
        activity.findViewById(R.id.btEisodos).performClick();
        AppRunner.waitUntil(() -> "MAP".equals(activity.getDisplayedFragment()));
        assertEquals(number, stored("number"));
        assertEquals(pin, stored("userpin"));
    }

    @Test
    public void aRestartSignsInWithTheStoredPinOnlyAndWithoutTheServerGoesToLogin() throws Exception {
        String pin = AppRunner.accountOnServer(number, "kostas%40example.com");
        // With number and userpin saved before launch, MainActivity tries to sign in with them
        // instead of stopping at login.
        DataStorage storage = new DataStorage(RuntimeEnvironment.getApplication());
        storage.saveData("number", number);
        storage.saveData("userpin", pin);
        activity = AppRunner.launch().get();
        // autoLoginPermitted turns true once the stored pair is accepted, and the map is then
        // shown.
        AppRunner.waitUntil(() -> activity.autoLoginPermitted);
        assertEquals("MAP", activity.getDisplayedFragment());

        // A wrong stored PIN must not sign in: the second launch ends on login and the flag stays
        // false.
        storage.saveData("userpin", wrongPin(pin));
        final MainActivity second = AppRunner.launch().get();
        AppRunner.waitUntil(() -> "LOGIN".equals(second.getDisplayedFragment()));
        assertFalse(second.autoLoginPermitted);

        storage.saveData("userpin", pin);
        // With the right PIN stored but no server, the launch must still end on login and leave no
        // progress dialog showing. The server stays down until the next test's setup starts one.
        AppRunner.stopServer();
        final MainActivity third = AppRunner.launch().get();
        AppRunner.waitUntil(() -> "LOGIN".equals(third.getDisplayedFragment()));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void theLicenceDialogShowsTheServersTextUntilAccepted() throws Exception {
        onLoginScreen();
        // On a fresh login screen the licence dialog is the latest dialog. Its text is loaded off
        // the UI thread, so the test waits until it appears.
        Dialog licence = AppRunner.latestDialog();
        final TextView text = (TextView) licence.findViewById(R.id.tvAgreement);
        AppRunner.waitUntil(() -> text.length() > 0);
        assertTrue(text.getText().toString().startsWith("License agreement"));
        // The dialog cannot be cancelled, so only its accept button closes it.
        assertFalse(shadowOf(licence).isCancelable());
        licence.findViewById(R.id.btAccept).performClick();
        assertFalse(licence.isShowing());
    }
}
