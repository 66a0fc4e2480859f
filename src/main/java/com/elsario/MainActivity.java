/*
 * Hosts the app's screens as fragments in one container and coordinates them. onCreate sets up the
 * shared DataStorage and adds the launch screen, unless the activity is recreated and its fragment
 * manager restores the screen shown before. whichFragmentToDisplay later swaps in the login,
 * map or info screen by tag, and getDisplayedFragment reports which one is in the container; Back
 * handling, touch handling and resume logic all branch on that answer. Server replies from
 * AsyncedServerResponses arrive in manageAsyncResults and are routed by phase to LoginFragment or
 * to the auto sign-in check. onResume and onPause report foreground state to GcmIntentService, and
 * onResume shows a pending push message stored under "push".
 */
package com.elsario;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import com.elsario.amaliadart.R;
import com.elsario.fragments.InfoFragment;
import com.elsario.fragments.LaunchFragment;
import com.elsario.fragments.LoginFragment;
import com.elsario.fragments.MapFragment;
import com.elsario.push.GcmIntentService;

import java.util.Locale;

public class MainActivity extends FragmentActivity {

    /**
     * Static so that the static pxToDp can reach the display metrics; it is only set in onCreate,
     * so distance must not run before then.
     */
    static Context context;

    /**
     * A touch counts as a click only if it is released within 1000 ms and within 15 dp of where it
     * started; see dispatchTouchEvent.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    private static final int MAX_CLICK_DISTANCE = 15;

    public InfoFragment infoFragment;
    public LaunchFragment launchFragment;
    public LoginFragment loginFragment;
    public MapFragment mapFragment;

    /**
     * Time and position of the last ACTION_DOWN on the login screen, read on the matching
     * ACTION_UP.
     */
    long pressStartTime;
    float pressedX, pressedY;

    /**
     * Set by checkStatusAutoSignIn; true only after the server returned status "1" for the
     * autoSignIn phase.
     */
    public boolean autoLoginPermitted = false;

    // Permanent data storage
    DataStorage dataStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This is done for static methods
        context = this;

        // Permanent data storage
        dataStorage = new DataStorage(MainActivity.this);

        // Let the LaunchFragment be the default one to be displayed; a recreated activity keeps the
        // restored screen and points its fields at the restored fragments
        if (savedInstanceState == null) {
            whichFragmentToDisplay("LAUNCH");
        } else {
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN");
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MAP");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notify GcmIntentService: The customer is currently using the app
        GcmIntentService.setAppForeground(true,this);

        // Extract a potential push notification from master
        // and display it
        checkPendingPush();

        // Refreshes the map only if it is the fragment currently shown.
        reloadWebviewContents();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Notify GcmIntentService: The customer is no longer using the app
        GcmIntentService.setAppForeground(false, this);
    }

    // This method takes care of the back - button behavior

    @Override
    public void onBackPressed() {

        // Extract the fragment stack size
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

        // Check which fragment is currently displayed
        String shownFragment = getDisplayedFragment();

        // Ignore the Back button while the LaunchFragment is shown
        if( shownFragment.equals("LAUNCH") ) {
            // Back does nothing on the launch screen: it neither pops the stack nor asks to exit.
            return;
        }

        // Only INFO is added with addToBackStack, so a non-empty stack means an info screen can be
        // popped; on LOGIN or MAP the stack is empty and the exit dialog is shown instead.
        if (backStackCount == 0) {

            // backStack is empty: ask for exit confirmation
            useExitAlert();

        } else {

            // backStack not empty. Using it to navigate
            // through the regular app flow.
            super.onBackPressed();
        }
    }

    public void whichFragmentToDisplay(String which) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Each case creates a new fragment and stores it in the matching field, which
        // CountryAdapter, manageAsyncResults and reloadWebviewContents read later; a value
        // matching no case leaves the transaction uncommitted.
        switch (which) {

            case "LAUNCH":
                // Notify LaunchFragment about the currently available storage
                launchFragment = LaunchFragment.newInstance(dataStorage);
                // This here casts a vertical animation on the fragment
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing,
                        R.anim.nothing, R.anim.slide_out_bottom);
                // LAUNCH is added rather than replacing anything. commitAllowingStateLoss lets the
                // commit go through even after the activity state has been saved, but the change
                // is then lost if the activity is recreated.
                fragmentTransaction.add(R.id.container, launchFragment, which).commitAllowingStateLoss();
                break;

            case "LOGIN":
                // Notify LoginFragment about the currently available storage
                loginFragment = LoginFragment.newInstance(dataStorage);
                // This here casts a vertical animation on the fragment & You have 4 params:
                //> int enter, int exit, int popEnter, int popExit
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing,
                R.anim.nothing, R.anim.slide_out_bottom);
                // replace removes whatever is in the container, so the previous screen is gone
                // and, without addToBackStack, Back cannot return to it.
                fragmentTransaction.replace(R.id.container, loginFragment, which).commitAllowingStateLoss();
                break;

            case "MAP":
                // Notify MapFragment about the currently available storage
                mapFragment = MapFragment.newInstance(dataStorage);
                // This here casts a vertical animation on the fragment & You have 4 params:
                //> int enter, int exit, int popEnter, int popExit
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing,
                        R.anim.nothing, R.anim.slide_out_bottom);
                fragmentTransaction.replace(R.id.container, mapFragment, which).commitAllowingStateLoss();
                break;

            case "INFO":
                // Create the InfoFragment
                infoFragment = InfoFragment.newInstance();
                // This here casts a horizontal animation on the fragment & You have 4 params:
                //> int enter, int exit, int popEnter, int popExit
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.nothing,
                          R.anim.nothing, R.anim.pop_exit);
                // INFO is added on top of the current screen and pushed on the back stack as
                // "info", so Back pops it and reveals the screen underneath.
                fragmentTransaction.add(R.id.container, infoFragment, which).addToBackStack("info").commitAllowingStateLoss();
                break;
        }
    }

    // This method clarifies which fragment is currently displayed
    // It's being used to capture outside clicks on the screen
    // when the LoginFragment is displayed (& hide the keyboard upon demand)
    public String getDisplayedFragment() {
        String which = "None yet...";
        // Returns the fragment currently in the container; when INFO sits on top of another screen
        // this is the InfoFragment. With no fragment there, the fallback text is returned, which
        // matches no screen name.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof LaunchFragment) {
            which = "LAUNCH";
        } else if (fragment instanceof LoginFragment) {
            which = "LOGIN";
        } else if (fragment instanceof MapFragment) {
            which = "MAP";
        } else if (fragment instanceof InfoFragment) {
            which = "INFO";
        }
        return which;
    }

    // This method checks whether a push from master is stored
    // in the dataStorage object and displays it.
    public void checkPendingPush() {

        // Check if a push notification is pending to be read
        String pushOrigin = dataStorage.getData("push");
        // The string "empty" marks that no message is pending; a null from getData would throw
        // here.
        if( !pushOrigin.equals("empty") ) {
            // Open an alert to present the notification's message
            showPushAlert(pushOrigin);
        }
    }

    /**
     * Shows msg in a single-button CustomAlert and clears the stored push at once, so a message
     * appears only once even across later resumes; the clear happens when the alert opens, not
     * when it is dismissed.
     */
    public void showPushAlert(String msg) {
        final CustomAlert pushAlert = new CustomAlert(this);

        // We know that only the btLeft button is needed to be shown
        pushAlert.btRight.setVisibility(View.GONE);
        // A plain message needs no input field.
        pushAlert.etAlert.setVisibility(View.GONE);
        pushAlert.tvAlert.setText(msg);

        pushAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushAlert.dialog.dismiss();
            }
        });

        // Reset stored string
        dataStorage.saveData("push", "empty");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Check which fragment is currently displayed
        String shownFragment = getDisplayedFragment();

        // If LoginFragment is shown hide the keyboard,
        // when the user clicks elsewhere on screen
        if( shownFragment.equals("LOGIN") ) {
            // Records the press on ACTION_DOWN and on ACTION_UP hides the keyboard if the gesture
            // was a short tap; moves and other actions are ignored. The event is passed to super
            // in every case, so the tapped views still receive it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    pressStartTime = System.currentTimeMillis();
                    pressedX = event.getX();
                    pressedY = event.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Example: a tap held 200 ms that moved 30 px on a density 2.0 screen measures
                    // 15 dp, which is not below MAX_CLICK_DISTANCE, so the keyboard stays; at 20
                    // px it is 10 dp and the keyboard is hidden.
                    long pressDuration = System.currentTimeMillis() - pressStartTime;
                    if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, event.getX(), event.getY()) < MAX_CLICK_DISTANCE) {
                        KeyboardManagement.hide(this);
                    }
                    break;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Distance between two points, in dp
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Euclidean distance in pixels, e.g. dx 3 and dy 4 give 5 px.
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private static float pxToDp(float px) {
        // density is the dp-to-px scale factor, e.g. 2.0, so dividing by it converts pixels to dp.
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    // Forwards the server response to the handler of the given phase
    public void manageAsyncResults(String status, String usrPin, String phase) {
        // Called from AsyncedServerResponses.onPostExecute on the UI thread. The phase picks the
        // handler and an unknown phase is ignored. The sign-up and sign-in phases call
        // loginFragment, so the login screen must have been created by then.
        switch (phase) {
            case "signUp1":
                loginFragment.analyzeResponseSignUp1(status);
                break;
            case "signUp2":
                loginFragment.analyzeResponseSignUp2(status, usrPin);
                break;
            case "signIn":
                loginFragment.analyzeResponseSignIn(usrPin);
                break;
            case "autoSignIn":
                checkStatusAutoSignIn(status);
                break;
        }
    }

    // Check whether auto sign in is allowed
    private void checkStatusAutoSignIn(String status) {
        // Only "1" allows auto sign-in; "0", any other value and the empty string left when the
        // reply had no status all lead to the login screen.
        switch (status) {
            case "1":
                // auto signin allowed
                whichFragmentToDisplay("MAP");
                autoLoginPermitted = true;
                break;
            case "0":
            default:
                whichFragmentToDisplay("LOGIN");
                autoLoginPermitted = false;
                break;
        }
    }

    public String getAppVersion() {

        // Returned unchanged as the version when the package lookup fails.
        String version = "0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        return version;
    }

    // Generate an alert about exiting the app
    public void useExitAlert() {

        final CustomAlert exitAlert = new CustomAlert(this);
        // The question is built from three string resources joined with no separators.
        exitAlert.tvAlert.setText(getString(R.string.exit_message)+getString(R.string.app_name)+getString(R.string.questionmark));
        exitAlert.etAlert.setVisibility(View.GONE);
        exitAlert.btLeft.setText(getString(R.string.exit_yes));
        exitAlert.btRight.setText(getString(R.string.exit_no));

        exitAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert.dialog.dismiss();
                // finish closes this activity after the dialog is dismissed; the No button only
                // dismisses.
                finish();
            }
        });

        exitAlert.btRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert.dialog.dismiss();
            }
        });
    }

    // Reloads map when displayed
    private void reloadWebviewContents() {
        String shownFragment = getDisplayedFragment();
        // Called from onResume, so the map content is refreshed each time the activity returns to
        // the foreground while the map is shown.
        if (shownFragment.equals("MAP")) {
            mapFragment.reloadWebview();
        }
    }

    public static String getSystemLanguage() {
        // Returns the language code of the device's default locale, such as "en" or "el".
        return Locale.getDefault().getLanguage();
    }
}
