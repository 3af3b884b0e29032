/*
 * Receives StreamInfoTask's outcome and hands it to Audio112334.postTrackInfo. Both success and
 * failure lead to a track info dialog.
 */
package com.dalvotro.warguns2;

/**
 * Hands a live stream's status to the activity. A stream whose status page failed is remembered
 * in lastBad7Html, so the activity does not ask it again, and gets the dialog without stream info.
 */
final class StreamInfoCallback {
    final Audio112334 activity;
    final AudioItem item;

    StreamInfoCallback(final Audio112334 ACTIVITY, final AudioItem ITEM) {
        activity = ACTIVITY;
        item = ITEM;
    }

    final void onStreamInfoLoaded(final DialogProvider STREAM_INFO) {
        // The parsed status goes to postTrackInfo together with the item it belongs to.
        activity.postTrackInfo(item, STREAM_INFO);
    }

    final void onStreamInfoFailed() {
        // The URI is recorded before the dialog is posted, so the remembered stream is already set
        // when postTrackInfo runs.
        activity.lastBad7Html = item.getUri();
        activity.postTrackInfo(item, DialogProvider.empty());
    }
}
