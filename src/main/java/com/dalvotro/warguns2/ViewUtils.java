/*
 * Finds the view that holds an ad network's view for its priority.
 */
package com.dalvotro.warguns2;

import android.view.View;

final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * The ad container for a network's priority: the placeholder itself for priority 0, else the
     * view under it tagged with that priority (Integer). Null when there is none.
     */
    static View findAdContainer(final View PLACE_HOLDER, final int PRIORITY) {
        // The int is boxed to Integer, so a String tag "1" never matches priority 1.
        return PRIORITY == 0 ? PLACE_HOLDER : PLACE_HOLDER.findViewWithTag(PRIORITY);
    }
}
