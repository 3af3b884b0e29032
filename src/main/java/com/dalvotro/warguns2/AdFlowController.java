/*
 * Static hooks that a screen calls from its lifecycle methods, all sharing one AdFallbackManager
 * and one InterstitialAdManager. onCreate resets the banner chain and then advances it once into
 * the given container, while onRestart only resets it, so the next banner try starts again from
 * the top. Resume, pause and destroy go to AdFallbackManager's static calls, which take the
 * activity. prepareLaunch and onBackPressed clear the held launch. runLaunch either runs a
 * LaunchRequest at once or parks it in heldLaunch for the interstitial manager to run later.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad flow around a screen's lifecycle: the banner try when it is created, the networks'
 * resume, pause and destroy, and launches that wait for an interstitial.
 */
final class AdFlowController {
    /**
     * Its networks are static, so one manager serves every screen.
     */
    private static final AdFallbackManager fallbackManager = new AdFallbackManager();

    /**
     * Shared with InterstitialAdManager's own flow: runLaunch writes its heldLaunch field, and
     * prepareLaunch and onBackPressed clear it.
     */
    static final InterstitialAdManager interstitialAdManager = new InterstitialAdManager();

    private AdFlowController() {
    }

    static void onCreate(final Activity ACTIVITY, final LinearLayout CONTAINER) {
        // Each new screen tries its banner from the top of the chain.
        fallbackManager.resetFallback();
        fallbackManager.advanceFallback(ACTIVITY, CONTAINER);
    }

    static void onStart(final Activity ACTIVITY) {
        // Nothing starts with the screen: the networks are stand-ins with no session.
    }

    static void onResume(final Activity ACTIVITY) {
        AdFallbackManager.resumeAll(ACTIVITY);
    }

    static void onPause(final Activity ACTIVITY) {
        AdFallbackManager.pauseAll(ACTIVITY);
    }

    static void onStop(final Activity ACTIVITY) {
        // Nothing stops with the screen: the networks are stand-ins with no session.
    }

    static void onDestroy(final Activity ACTIVITY) {
        AdFallbackManager.destroyAll(ACTIVITY);
    }

    static void onRestart() {
        // A screen coming back starts the network chain over.
        fallbackManager.resetFallback();
    }

    static void onBackPressed(final Activity ACTIVITY) {
        // The user leaves the screen, so a launch still waiting for an ad is dropped.
        interstitialAdManager.heldLaunch = null;
    }

    static void prepareLaunch() {
        // A new launch replaces one still waiting for an ad.
        interstitialAdManager.heldLaunch = null;
    }

    /**
     * Runs the request at once while no interstitial is ready; otherwise the ad shows first and
     * the request runs when it closes or fails (InterstitialAdManager).
     */
    static void runLaunch(final Activity ACTIVITY, final LaunchRequest REQUEST) {
        // Only one launch is held: a second runLaunch while an ad is ready overwrites the first
        // request, which then never runs.
        if (interstitialAdManager.isReady()) {
            interstitialAdManager.heldLaunch = REQUEST;
        } else {
            REQUEST.run();
        }
    }
}
