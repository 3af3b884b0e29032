/*
 * Keeps the activity's playback views in step with the audio service's broadcasts, and ignores
 * every broadcast while the activity's playlist is not the one the service holds. A state change
 * redraws the list, a position change moves the seek bar and the elapsed time, and an error
 * replaces the track title. It writes straight into the activity's seekBar and timeCurrentView
 * fields, which onStart and onStop set and clear.
 */
package com.dalvotro.warguns2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio112334$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio112334 activity;

    public Audio112334$AudioServiceReceiver(final Audio112334 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (this.activity.isPlaylistActive()) {
            if ("com.dalvotro.warguns2.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dalvotro.warguns2.extra.STATE");
                intent.getIntExtra("com.dalvotro.warguns2.extra.PLAYER_TYPE", 0);
                final BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvotro.warguns2.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // A missing extra reads as 0. The bar's maximum is the track duration set by
                    // startProgressUpdates.
                    final int seekPosition = intent.getIntExtra("com.dalvotro.warguns2.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);
                    // The view is looked up once and cached on the activity, the same field that
                    // updateTimeDisplayTo uses.
                    if (this.activity.timeCurrentView == null) {
                        this.activity.timeCurrentView = (TextView) this.activity.findViewById(R.id.time_current);
                    }
                    if (this.activity.timeCurrentView != null) {
                        this.activity.timeCurrentView.setText(TimeUtils.formatTime(seekPosition));
                    }
                }
            }
            else if ("com.dalvotro.warguns2.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalvotro.warguns2.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
