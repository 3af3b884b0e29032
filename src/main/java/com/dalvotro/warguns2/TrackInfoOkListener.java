/*
 * Handles the track info dialog's button and acts like the cancel listener.
 */
package com.dalvotro.warguns2;

import android.content.DialogInterface;

/**
 * OK on the track info dialog: the dialog goes and is not restored.
 */
final class TrackInfoOkListener
        implements DialogInterface.OnClickListener {
    final Audio112334 activity;

    TrackInfoOkListener(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    @Override
    public final void onClick(final DialogInterface DIALOG, final int WHICH) {
        // removeDialog drops the managed instance, so the next showDialog(2) builds it again.
        activity.removeDialog(2);
        // Cleared so that the dialog is not brought back later.
        activity.showingTrackInfo = false;
    }
}
