/*
 * Cancels the activity's running task with interruption allowed and clears currentTask and
 * pendingItem, so the activity keeps nothing of the abandoned request; with no task only
 * pendingItem is cleared.
 */
package com.dalvotro.warguns2;

import android.content.DialogInterface;

/**
 * Back on the progress dialog: the running fetch is cancelled, so its result never shows.
 */
final class GettingTrackInfoCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio112334 activity;

    GettingTrackInfoCancelListener(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    @Override
    public final void onCancel(final DialogInterface DIALOG) {
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
            activity.currentTask = null;
        }
        activity.pendingItem = null;
    }
}
