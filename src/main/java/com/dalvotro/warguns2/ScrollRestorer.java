/*
 * Reads trackInfoScrollY when it runs, not when it is built, so the latest saved offset is the one
 * applied.
 */
package com.dalvotro.warguns2;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the offset saved in trackInfoScrollY.
 */
final class ScrollRestorer
        implements Runnable {
    final Audio112334 activity;
    final ScrollView scrollView;

    ScrollRestorer(final Audio112334 ACTIVITY, final ScrollView SCROLL_VIEW) {
        activity = ACTIVITY;
        scrollView = SCROLL_VIEW;
    }

    @Override
    public final void run() {
        // Only the vertical offset is restored; x is always 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
