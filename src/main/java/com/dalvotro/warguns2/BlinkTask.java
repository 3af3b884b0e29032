/*
 * Toggles the activity's current-time view between visible and invisible each time it runs, using
 * a flag kept on the activity.
 */
package com.dalvotro.warguns2;

import android.view.View;

final class BlinkTask
        implements Runnable {
    final Audio112334 activity;

    BlinkTask(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Flipped after the visibility is set, so the next run shows the opposite state.
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
