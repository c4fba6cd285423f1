/*
 * Answers whether an active, connected network exists. isOnline() reads the static context, so
 * that field must be set before the first call.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as ConnectivityManager reports it. AudioCacheService hands in its application
 * context when it is created.
 */
public class ConnectivityUtil {
    static Context context;

    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network, getActiveNetworkInfo() returns null, and this gives
        // false.
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
