/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist is
 * taken from the manager's static slot and given the repeat and shuffle modes the activity
 * reports. It is then handed to the audio service, bound to the list, and for a plain load saved
 * again. A failed load starts an expansion instead, and an expansion error only clears the refresh
 * spinner. The receiver decides whether to refresh the service before it replaces the activity's
 * playlist, because that check compares the service's copy with the old one.
 */
package com.dalvotro.warguns2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio112334$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio112334 activity;

    public Audio112334$PlaylistManagerReceiver(final Audio112334 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean refreshServicePlaylist = false;
            // The final setPlaylist below runs only if the service has no playlist or still holds
            // the one being replaced.
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                refreshServicePlaylist = true;
            }
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final ShuffleMode shuffleMode = this.activity.getShuffleMode();
            // The playlist comes back through a static field, not the intent. A null leaves the
            // current playlist, list and spinner state as they were.
            final Playlist loaded = Audio112334_PlaylistManager.getPlaylist();
            if (loaded != null) {
                this.activity.playlist = loaded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                // Only a plain load saves here, because expandPlaylist already asks the manager to
                // save after expanding.
                this.activity.savePlaylist();
                if (refreshServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
            }
        }
        else if ("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved copy, the playlist is rebuilt from the resource arrays, and the
            // spinner stays up until PLAYLIST_EXPANDED or ERROR arrives.
            this.activity.expandPlaylist();
        }
        else if ("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean refreshServicePlaylist = false;
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                refreshServicePlaylist = true;
            }
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final ShuffleMode shuffleMode = this.activity.getShuffleMode();
            final Playlist expanded = Audio112334_PlaylistManager.getPlaylist();
            if (expanded != null) {
                this.activity.playlist = expanded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                if (refreshServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
            }
            // This runs even when no playlist came back, so the spinner started by expandPlaylist
            // is cleared either way.
            this.activity.hideProgressAction();
        }
        else if ("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusName = intent.getStringExtra("com.dalvotro.warguns2.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING has an effect.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideProgressAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
