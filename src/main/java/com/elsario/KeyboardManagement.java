/*
 * Static helpers that show or hide the soft keyboard for an activity through the
 * InputMethodManager system service.
 */
package com.elsario;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.elsario.amaliadart.R;

public class KeyboardManagement {

    // Toggles keyboard on screen
    public static void toggle(Activity activity) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr.isActive()) {
            mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        } else {
            mgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    // Hides keyboard from screen
    public static void hide(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the container view, so the activity's layout must contain
        // R.id.container or findViewById returns null and this line throws.
        imm.hideSoftInputFromWindow(activity.findViewById(R.id.container).getApplicationWindowToken(), 0);
    }
}
