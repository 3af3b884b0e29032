/*
 * Holds the one-time start-up step that gives ConnectivityChecker the application context;
 * AudioCacheMap later reads that context for its cache path.
 */
package com.dalvotro.warguns2;

import android.app.Activity;

final class AppStartup {
    private AppStartup() {
    }

    /**
     * App-wide start-up, run from the first screen's onCreate.
     */
    static void onCreate(final Activity ACTIVITY) {
        // The application context outlives the screen; ConnectivityChecker asks the
        // ConnectivityManager through it.
        ConnectivityChecker.setContext(ACTIVITY.getApplicationContext());
    }
}
