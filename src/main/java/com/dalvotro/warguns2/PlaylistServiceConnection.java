package com.dalvotro.warguns2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connect to the service and handle the connection events.
 */
final class PlaylistServiceConnection
        implements ServiceConnection {
    final Audio112334 activity;

    PlaylistServiceConnection(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    /**
     * We've bound to the service, cast the IBinder and get the service instance
     */
    @Override
    public final void onServiceConnected(final ComponentName CLASS_NAME, final IBinder IBINDER_SERVICE) {
        // Assumes the service returns a LocalBinder; any other binder throws ClassCastException
        // here.
        final LocalBinder BINDER = (LocalBinder) IBINDER_SERVICE;

        activity.audioService = (AudioService) BINDER.getService();

        activity.serviceBound = true;

        // Synchronize the service's playlist with this class'.
        if (activity.playlist != null && activity.audioService != null) {
            final Playlist PLAYLIST = activity.audioService.getPlaylist();

            // An absent or empty service playlist is filled from the activity's. Otherwise the
            // service's playlist wins when the two differ.
            if (PLAYLIST == null || PLAYLIST.size() == 0) {
                // Explicitly set the playlist of the AudioService.
                activity.audioService.setPlaylist(activity.playlist);

                // Both branches reset the playback mode and set looping only after the playlist
                // changes.
                activity.audioService.resetPlaybackMode();

                activity.audioService.setLooping(Audio112334.LOOP_PLAYLIST);
            } else {
                // Take over the service's playlist when it differs from ours.
                if (activity.playlist.isDifferentFrom(PLAYLIST)) {
                    activity.playlist = PLAYLIST;

                    activity.audioService.resetPlaybackMode();

                    activity.audioService.setLooping(Audio112334.LOOP_PLAYLIST);

                    // The adapter may still be null, so the new playlist is pushed to it only when
                    // one exists.
                    final PlaylistAdapter ADAPTER = (PlaylistAdapter) activity.getListAdapter();

                    // Update the playlist.
                    if (ADAPTER != null) {
                        ADAPTER.setPlaylist(PLAYLIST);
                    }
                }
            }

            // A pending scroll waits for the service connection. It is reset after running, so it
            // happens once.
            if (activity.pendingScrollToTrack) {
                activity.scrollToPendingTrack();
                activity.resetPendingScroll();
            }
        }
    }

    /**
     * Clear the bound flag when unexpectedly disconnected.
     */
    @Override
    public final void onServiceDisconnected(final ComponentName CLASS_NAME) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
