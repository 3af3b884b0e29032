/*
 * Moves the seek bar and time display to the service's current playback position, then reschedules
 * itself one second later for as long as the service reports that it is playing.
 */
package com.dalvotro.warguns2;

final class ProgressUpdater
        implements Runnable {
    final Audio112334 activity;

    ProgressUpdater(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                final int CURRENT_TIME = activity.audioService.getCurrentPosition();

                // -1 means no current position is available.
                if (CURRENT_TIME != -1) {
                    activity.seekBar.setProgress(CURRENT_TIME);

                    activity.updateTimeDisplayTo(
                            TimeUtils.formatTime(CURRENT_TIME));
                } else {
                    activity.seekBar.setProgress(CURRENT_TIME);

                    activity.updateTimeDisplayTo("0:00");
                }

                // Schedule the next update of the progress thumb.
                if (activity.audioService.isPlaying()) {
                    // Reposts activity.progressUpdater rather than this object; once playback
                    // stops, no new update is posted and the loop ends.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    }
}
