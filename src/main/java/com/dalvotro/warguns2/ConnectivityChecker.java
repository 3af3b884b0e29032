/*
 * Static helper that answers connectivity questions from a context set once through setContext;
 * until then isConnected always returns false.
 */
package com.dalvotro.warguns2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. AppStartup hands it the application context,
 * which AudioCacheMap also uses for its cache folder.
 */
public final class ConnectivityChecker {
    static Context context;

    private ConnectivityChecker() {
    }

    public static void setContext(final Context CONTEXT) {
        context = CONTEXT;
    }

    /**
     * True when the active network is connected; false without a context.
     */
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        final ConnectivityManager MANAGER =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all, which also gives false.
        final NetworkInfo INFO = MANAGER.getActiveNetworkInfo();
        return INFO != null && INFO.isConnected();
    }
}
