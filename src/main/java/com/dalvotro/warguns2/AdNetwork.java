/*
 * Defaults for one ad network. Readiness, showing, banners and priority answer as if no ad is
 * loaded, and the package-private lifecycle hooks do nothing, so a subclass overrides only what it
 * supports.
 */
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

    /**
     * Marks a network taken as a fallback; nothing in this class reads or writes it.
     */
    boolean isFallback;

    /**
     * A network with no ad: never ready, show and banner attempts return false, and its priority
     * is 0. The stand-in networks keep these answers; NoOpAdNetwork1 to 5 state them again.
     */
    protected boolean isReady() {
        return false;
    }

    protected boolean tryShow(final Activity ACTIVITY, final View ANCHOR) {
        return false;
    }

    public boolean showBanner(final Activity ACTIVITY, final ViewGroup CONTAINER,
                              final AdConfig CONFIG) {
        return false;
    }

    /**
     * A subclass that does not override this gets 0, so all such networks tie on priority.
     */
    protected int getPriority() {
        return 0;
    }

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
