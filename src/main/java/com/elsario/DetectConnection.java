/*
 * Tells whether the device has a connected network.
 */
package com.elsario;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers false when there is no active network at all (null info) and also when one exists but is
 * not connected yet, for example while it is still connecting.
 */
public class DetectConnection {

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
