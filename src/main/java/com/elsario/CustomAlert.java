/*
 * Builds and immediately shows a title-less dialog from the alert layout. It exposes the layout's
 * text view, edit field and two buttons so callers can hide, fill and wire them after
 * construction.
 */
package com.elsario;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsario.amaliadart.R;

public class CustomAlert {

    public Dialog dialog;
    public TextView tvAlert;
    public Button btLeft, btRight;
    public EditText etAlert;
    Context localContext;

    public CustomAlert(Context c) {

        localContext = c;
        // Construct a custom alert dialog
        dialog = new Dialog(localContext, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert);
        // Touching outside dismisses the dialog unless falsifyCancelable is called later, which
        // also blocks the Back key.
        dialog.setCanceledOnTouchOutside(true);

        btLeft = (Button) dialog.findViewById(R.id.bt_left);
        btRight = (Button) dialog.findViewById(R.id.bt_right);
        etAlert = (EditText) dialog.findViewById(R.id.et_alert);
        tvAlert = (TextView) dialog.findViewById(R.id.tv_alert);

        // Paint it on screen
        dialog.show();
    }

    // Prevent the dialog from being cancelled
    public void falsifyCancelable() {
        dialog.setCancelable(false);
    }
}
