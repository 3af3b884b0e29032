/*
 * Closes the progress dialog (3) and shows a long no_track_info toast. It touches dialogs and
 * toasts, so it has to run on the UI thread.
 */
package com.dalvotro.warguns2;

import android.widget.Toast;

/**
 * Ends the progress dialog when there is no item to fetch track info for, and says so.
 */
final class NoTrackInfoRunnable
        implements Runnable {
    final Audio112334 activity;

    NoTrackInfoRunnable(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
