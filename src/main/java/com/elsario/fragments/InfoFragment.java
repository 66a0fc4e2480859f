/*
 * Shows the app information screen. onCreateView inflates the layout, fills the version label and
 * a language-specific picture, and wires the back and license-agreement buttons. Every setup step
 * reads rootView and the activity captured in onCreateView, so each one is called after inflation.
 */
package com.elsario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.LicenseAgreement;
import com.elsario.MainActivity;
import com.elsario.amaliadart.R;

public class InfoFragment extends Fragment {

    Context mainContext;
    MainActivity mainActivity;
    View rootView;

    public static InfoFragment newInstance() {

        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.infoscreen, container, false);

        mainContext = getActivity();
        // The hosting activity must be MainActivity, because the cast throws for any other
        // activity.
        mainActivity = (MainActivity) mainContext;

        setAppVersion();
        setInfoBackground();
        setBackButtonListener();
        setAgreementButtonListener();
        return rootView;
    }

    public void setBackButtonListener() {

        ImageButton bt_back = (ImageButton) rootView.findViewById(R.id.bt_back);
        bt_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Back is passed to the activity, so it behaves like the system back key.
                mainActivity.onBackPressed();
            }
        });
    }

    private void showLicenseAgreement() {

        // Each tap builds a new LicenseAgreement; its accept button only dismisses that instance's
        // dialog.
        final LicenseAgreement licenseAgreement = new LicenseAgreement(mainContext);
        licenseAgreement.btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                licenseAgreement.dialog.dismiss();
            }
        });
    }

    private void setAgreementButtonListener() {

        Button btAgreement = (Button) rootView.findViewById(R.id.btAgreement);
        btAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLicenseAgreement();
            }
        });
    }

    private void setInfoBackground() {

        ImageView ivInfo = (ImageView) rootView.findViewById(R.id.ivInfo);

        // The drawable name is the prefix, an underscore and the language code; if
        // getSystemLanguage returned en, the lookup is for infoxoros_en.
        String imageName = "infoxoros" + "_" + MainActivity.getSystemLanguage();
        Log.d(TAG, "Image name: " + imageName);

        // Set image resource in the ImageView
        int imageResource = getResources().getIdentifier(imageName, "drawable", mainContext.getPackageName());
        // getIdentifier yields 0 when no drawable has that name, so each language needs its own
        // image resource.
        ivInfo.setImageResource(imageResource);
    }

    private void setAppVersion() {

        TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
        tvVersion.setText("2.9.3");
    }

    /**
     * Uses the same log tag as LaunchFragment, so both fragments filter together in logcat.
     */
    private static final String TAG = "com.autotaxi";
}
