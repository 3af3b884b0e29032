/*
 * Closes the track info dialog when it is cancelled and clears the flag.
 */
package com.dalvotro.warguns2;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: the dialog goes and is not restored.
 */
final class TrackInfoCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio112334 activity;

    TrackInfoCancelListener(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    @Override
    public final void onCancel(final DialogInterface DIALOG) {
        // removeDialog, not dismiss, so the managed dialog is rebuilt the next time it is shown.
        activity.removeDialog(2);
        // Cleared so that the dialog is not put back up later.
        activity.showingTrackInfo = false;
    }
}
