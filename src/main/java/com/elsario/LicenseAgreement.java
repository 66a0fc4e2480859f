/*
 * Shows a modal license dialog and fills its text from a remote request. The constructor first
 * creates a Handler on the main looper, then starts a worker thread that fetches the text through
 * RestClient and posts it back to set on tvAgreement, then builds and shows the dialog. The dialog
 * ignores Back and outside touches, so only the code wired to btAccept can close it.
 */
package com.elsario;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsario.amaliadart.R;
import com.elsario.https.RestClient;

public class LicenseAgreement {

    public Dialog dialog;
    public TextView tvAgreement;
    public Button btAccept;
    Context localContext;
    private Handler handler;

    public LicenseAgreement(Context context) {

        localContext = context;

        // Must run before getLicenseContentFromUrl, because the worker thread posts its result
        // through handler.
        createHandler(localContext);

        getLicenseContentFromUrl();

        dialog = new Dialog(localContext, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.license_agreement);

        btAccept = (Button) dialog.findViewById(R.id.btAccept);
        tvAgreement = (TextView) dialog.findViewById(R.id.tvAgreement);

        // Enable scrolling on the license content
        tvAgreement.setMovementMethod(new ScrollingMovementMethod());

        // Prevent the dialog from canceling outside itself
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Paint it on screen
        dialog.show();
    }

    private void getLicenseContentFromUrl() {

        // Fetch contents from remote
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread; any failure is only printed and the text view
                    // keeps its current content.
                    final String data = RestClient.getInstance().getRequest();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvAgreement.setText(data);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void createHandler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Posting to a Handler on the main looper lets the worker update the TextView, because views
     * may only be changed from the UI thread.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }
}
