/*
 * Answers whether an active network is connected, using a ConnectivityManager kept in a static
 * field.
 */
package com.fennetro.MohammedAlbanian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    private static ConnectivityManager connectivityManager;

    /**
     * Called once from AudioCacheService.onCreate; until then isConnected answers false.
     */
    static void init(Context context) {
        // The application context keeps the static field from holding on to the component that
        // called init.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
