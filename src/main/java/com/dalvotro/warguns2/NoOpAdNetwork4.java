/*
 * An AdNetwork with no ad behaviour: it is never ready, both show methods return false and ignore
 * the activity and views, and its priority of 0 is what AdFallbackManager uses to look up an ad
 * container.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ad network that never loads or shows an ad.
 */
public final class NoOpAdNetwork4
        extends AdNetwork {
    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean tryShow(final Activity ACTIVITY, final View ANCHOR) {
        return false;
    }

    @Override
    public final boolean showBanner(final Activity ACTIVITY, final ViewGroup CONTAINER,
                                    final AdConfig CONFIG) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

}
