/*
 * Shows a country picker dialog whose rows carry a flag icon, and applies the user's choice to the
 * login screen. displayListAlert builds three parallel arrays and wraps the names and icons in the
 * inner ArrayAdapterWithIcon. On a tap it sets the chosen flag on the given image button and
 * passes the matching dialing prefix to MainActivity's loginFragment. The context must be a
 * MainActivity whose loginFragment is already set by the time a country is tapped.
 */
package com.elsario;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsario.amaliadart.R;

import java.util.Arrays;
import java.util.List;

public class CountryAdapter {

    ImageButton imgButton;
    MainActivity mainActivity;

    // Define a key for debugging
    private static final String TAG = "com.autotaxi";

    // Inner class
    public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

        /**
         * One drawable resource id per item, matched by position; it must be at least as long as
         * the item list or getView throws.
         */
        private List<Integer> images;

        // Lists
        public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
            // select_dialog_item is a platform row layout whose TextView has the id text1, which
            // getView looks up.
            super(context, android.R.layout.select_dialog_item, items);
            this.images = images;
        }

        // Arrays
        public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
            super(context, android.R.layout.select_dialog_item, items);
            this.images = Arrays.asList(images);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Places the flag to the left of the text; the 0 for the other three sides means no
            // drawable there.
            textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
            // Converts 12dp to pixels for the current screen, e.g. 24px at density 2.0; the int
            // cast drops any fraction.
            textView.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
            return view;
        }

    }

    public CountryAdapter(Context context, ImageButton imgBtn) {
        // Throws ClassCastException if the context is not a MainActivity.
        mainActivity = (MainActivity) context;
        imgButton = imgBtn;
    }

    public void displayListAlert() {

        // Country icons
        final Integer[] icons = {
                R.drawable.greece,
                R.drawable.cyprus,
                R.drawable.australia,
                R.drawable.brazil,
                R.drawable.serbia,
                R.drawable.bulgaria,
                R.drawable.russia,
                R.drawable.spain,
                R.drawable.turkey,
                R.drawable.uk,
                R.drawable.germany,
                R.drawable.other
        };

        // Country names
        final String[] items = {
                "Ελλάδα",
                "Κύπρος",
                "Australia",
                "Brasil",
                "Srbija",
                "България",
                "Ро́ссия",
                "España",
                "Türkiye",
                "United Kingdom",
                "Deutschland",
                "Other"
        };

        // Country Prefixes
        final String[] prefix = {
                "30",
                "357",
                "61",
                "55",
                "381",
                "359",
                "7",
                "34",
                "90",
                "44",
                "49",
                ""
        };

        // icons, items and prefix are parallel, so index which picks the same country in all
        // three: which 1 gives the cyprus flag, the name Κύπρος and the prefix "357". A new
        // country must be inserted at the same position in every array.
        ArrayAdapter<String> adapter = new ArrayAdapterWithIcon(mainActivity, items, icons);
        new AlertDialog.Builder(mainActivity)
                .setTitle("Επιλέξτε χώρα: ")
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    // which is the position of the tapped row in items.
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Selected prefix:"+prefix[which]);
                        // The button's background becomes the chosen flag, so the button shows the
                        // current selection.
                        imgButton.setBackgroundResource(icons[which]);

                        // Pass the selected country prefix to LoginFragment
                        mainActivity.loginFragment.setPrefix(prefix[which]);
                    }
                })
                .show();
    }
}
