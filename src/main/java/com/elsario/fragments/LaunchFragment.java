/*
 * Runs the start-up checks, then routes the user either to an automatic sign-in or to the login
 * screen. onCreateView calls initiateOperations, which goes on only when a network is reported and
 * Google Play services are usable; otherwise it shows a blocking alert or error dialog. After a
 * 1.5 second delay, the stored number and pin decide between sending a sign-in request through
 * AsyncedServerResponses and asking MainActivity for the LOGIN fragment. The timer is kept in a
 * field so that onDestroy can stop it.
 */
package com.elsario.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsario.AsyncedServerResponses;
import com.elsario.CustomAlert;
import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.amaliadart.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LaunchFragment extends Fragment {

    Context mainContext;
    DataStorage dataStorage;
    MainActivity mainActivity;
    CountDownTimer launchTimer;

    /**
     * Factory that gives the fragment an existing DataStorage before it is attached.
     */
    public static LaunchFragment newInstance(DataStorage dataStorage) {

        LaunchFragment fragment = new LaunchFragment();
        fragment.setInitialData(dataStorage);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.launchscreen, container, false);

        mainContext = getActivity();
        mainActivity = (MainActivity) mainContext;
        // A fragment that the system recreates has lost the storage handed to newInstance
        if (dataStorage == null) {
            dataStorage = new DataStorage(mainContext);
        }

        initiateOperations();
        return rootView;
    }

    private void setInitialData(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    /**
     * Called from onCreateView and again from the internet alert's retry button, re-running the
     * checks each time.
     */
    private void initiateOperations() {

        if (areResourcesAvailable()) {

            switchToNextFragment();
        }
    }

    private void switchToNextFragment() {

        // Only onFinish does any work; because both lengths are 1500 ms, it fires once, about 1.5
        // seconds after start.
        launchTimer = new CountDownTimer(1500, 1500) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                String number = dataStorage.getData("number");
                String userpin = dataStorage.getData("userpin");

                // A stored value equal to the string empty counts as missing; both the number and
                // the pin must be present to sign in automatically, otherwise the login screen is
                // shown.
                if (!(number.equals("empty")) && !(userpin.equals("empty"))) {

                            /* Run the register sending request asynchronously */

                    String url = "http://dispatch.example/develop/scripts/elsario2/" +
                            "register.php?action=register2&number=" + number + "&userpin=" + userpin +
                            "&version=" + mainActivity.getAppVersion();

                    // The request URL carries the user's pin, so it is not logged
                    Log.d(TAG, "Sending auto sign-in request");
                    new AsyncedServerResponses(mainContext, "autoSignIn").execute(url);

                } else {

                    mainActivity.whichFragmentToDisplay("LOGIN");
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment of a destroyed activity must not sign in or switch screens for it
        if (launchTimer != null) {
            launchTimer.cancel();
        }
    }

    private boolean areResourcesAvailable() {

        boolean resourcesAvailable = false;

        // Play services are checked only when a network is reported, so at most one of the two
        // dialogs appears per pass.
        if (isNetworkAvailable()) {

            if (areGooglePlayServicesAvailable()) {

                resourcesAvailable = true;
            }

        } else {

            useInternetAlert();
        }

        return resourcesAvailable;
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means that no network is available.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    private void useInternetAlert() {

        final CustomAlert internetAlert = new CustomAlert(mainContext);

        internetAlert.tvAlert.setText(getString(R.string.launch_no_internet));
        internetAlert.etAlert.setVisibility(View.GONE);
        internetAlert.btLeft.setText(getString(R.string.no_internet_enter));
        internetAlert.btRight.setText(getString(R.string.no_internet_settings));
        // Back presses and outside taps cannot dismiss the alert, so the user must retry or open
        // settings.
        internetAlert.dialog.setCancelable(false);

        internetAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                internetAlert.dialog.dismiss();
                // Retry reruns every check; if the device is still offline, a new alert appears.
                initiateOperations();
            }
        });
        internetAlert.btRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The alert stays open while the user is in Wi-Fi settings, so on return they can
                // press retry.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    private boolean areGooglePlayServicesAvailable() {

        boolean servicesAvailable = false;

        // Check if Google Play services APK is available and up to date
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mainContext);

        if (resultCode == ConnectionResult.SUCCESS) {

            servicesAvailable = true;
            Log.d(TAG, "Google Play Services available.");

        } else {

            Log.d(TAG, "Google Play Services unavailable. Prompting user for download...");

            // The error dialog is built from the returned status code and uses request code 1 if
            // it starts a resolution activity.
            Dialog errorDialog = GooglePlayServicesUtil
                    .getErrorDialog(resultCode, mainActivity, 1);

            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    // Dismissing the dialog closes the activity, so the app cannot go on without
                    // usable Play services.
                    mainActivity.finish();
                }
            });

            errorDialog.setCancelable(false);
            errorDialog.show();
        }

        return servicesAvailable;
    }

    private static final String TAG = "com.autotaxi";
}
