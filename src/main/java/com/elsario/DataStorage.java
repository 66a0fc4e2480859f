/*
 * Keeps the app's small permanent values (number, userpin, a pending push message) in the app's
 * SharedPreferences. getData answers "empty" for a key that was never saved, which every caller
 * tests for.
 */
package com.elsario;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStorage {

    private static final String PREFERENCES = "com.elsario.amaliadart.data";

    SharedPreferences preferences;

    public DataStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void saveData(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getData(String key) {
        return preferences.getString(key, "empty");
    }
}
