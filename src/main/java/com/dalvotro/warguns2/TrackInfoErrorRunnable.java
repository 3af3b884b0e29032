/*
 * Closes the progress dialog (3) and shows a long toast naming the item whose info failed. It must
 * run on the UI thread.
 */
package com.dalvotro.warguns2;

import android.widget.Toast;

/**
 * Ends the progress dialog when an item's track info could not be read, and says so.
 */
final class TrackInfoErrorRunnable
        implements Runnable {
    final Audio112334 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio112334 ACTIVITY, final AudioItem ITEM) {
        activity = ACTIVITY;
        item = ITEM;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The item's title fills the unable_to_get_track_info format string.
        Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info,
                item.getTitle()), Toast.LENGTH_LONG).show();
    }
}
