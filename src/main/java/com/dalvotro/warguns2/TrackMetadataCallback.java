/*
 * Fills Audio112334's track info fields from file metadata, falling back to the item's own values
 * tag by tag. It then clears the pending fetch, swaps the progress dialog for the info dialog and
 * starts position updates.
 */
package com.dalvotro.warguns2;

/**
 * Shows the metadata of one item in the track info dialog (2) in place of the progress dialog (3),
 * with the track position kept moving while the sound plays.
 */
final class TrackMetadataCallback
        implements MetadataListener {
    final Audio112334 activity;
    final AudioItem item;

    TrackMetadataCallback(final Audio112334 ACTIVITY, final AudioItem ITEM) {
        activity = ACTIVITY;
        item = ITEM;
    }

    // The item's own value stands in for a tag the metadata does not have.
    private static String orElse(final String VALUE, final String FALLBACK) {
        // An empty string falls back too; for example, an artist tag of "" shows the item's
        // artist.
        return VALUE != null && VALUE.length() > 0 ? VALUE : FALLBACK;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata METADATA) {
        activity.trackInfoTitle = orElse(METADATA.getTitle(), item.getTitle());
        activity.trackInfoArtist = orElse(METADATA.getArtist(), item.getArtist());
        activity.trackInfoAlbum = orElse(METADATA.getAlbum(), item.getAlbum());
        activity.trackInfoYear = orElse(METADATA.getYear(), item.getYear());
        // Left blank, since this path carries no stream status.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        // The fetch is over, so nothing is left to cancel.
        activity.currentTask = null;
        activity.pendingItem = null;

        // The progress dialog is removed before the info dialog is shown, so the two never stack.
        activity.removeDialog(3);
        activity.showTrackPositionItems();
        activity.showingTrackInfo = true;
        activity.showDialog(2);

        // The seek bar spans the length the file tells, else the item's own.
        final String DURATION = METADATA.getDuration();
        // A duration tag that is not an integer makes parseInt throw NumberFormatException, and
        // the updates then do not start.
        activity.startProgressUpdates(DURATION != null ? Integer.parseInt(DURATION) : item.getDuration());
    }
}
