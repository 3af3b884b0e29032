package com.dalvotro.warguns2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an ad network SDK of AdFallbackManager's chain, not rebuilt here. Like
 * NoOpAdNetwork1 it never has an ad: never ready, show and banner attempts return false, and its
 * priority is 0.
 */
public final class AdNetworkB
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
