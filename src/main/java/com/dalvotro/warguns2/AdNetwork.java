package com.dalvotro.warguns2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the ad networks that AdFallbackManager chains.
 */
public abstract class AdNetwork {
    /**
     * Set by the controller that chose this network as a fallback.
     */
    FallbackController fallbackController;

    boolean isFallback;

    protected abstract boolean isReady();

    protected abstract boolean tryShow(final Activity ACTIVITY, final View ANCHOR);

    public abstract boolean showBanner(final Activity ACTIVITY, final ViewGroup CONTAINER,
                                       final AdConfig CONFIG);

    protected abstract int getPriority();

    /**
     * Lifecycle hooks for a network that holds an ad view or an SDK session. The networks here
     * are stand-ins that hold nothing, so there is nothing to resume, pause or release.
     */
    void resume(final Activity ACTIVITY) {
    }

    void pause(final Activity ACTIVITY) {
    }

    void destroy(final Activity ACTIVITY) {
    }
}
