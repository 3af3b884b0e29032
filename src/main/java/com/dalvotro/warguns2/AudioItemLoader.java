package com.dalvotro.warguns2;

/**
 * Runnable that switches the activity's UI to the track info of one item.
 */
final class AudioItemLoader
        implements Runnable {
    final Audio112334 activity;
    final AudioItem item;
    final DialogProvider dialogCallback;

    AudioItemLoader(final Audio112334 ACTIVITY, final AudioItem ITEM, final DialogProvider DIALOG_CALLBACK) {
        activity = ACTIVITY;
        item = ITEM;
        dialogCallback = DIALOG_CALLBACK;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before the track
        // position starts moving.
        activity.removeDialog(3);

        // Update the UI to show the item for this track in our playlist.
        activity.setTrackInfo(item, dialogCallback);

        // Show the track position items.
        activity.showTrackPositionItems();

        activity.showingTrackInfo = true;

        activity.showDialog(2);

        activity.startProgressUpdates(item.getDuration());
    }
}
