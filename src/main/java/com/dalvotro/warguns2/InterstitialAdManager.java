/*
 * Tracks one interstitial and one held launch: isReady needs an ad that has finished loading, and
 * a close or a failure both end in onInterstitialClosed, which runs the held launch.
 */
package com.dalvotro.warguns2;

/**
 * Holds the interstitial ad and the launch waiting for it. The ad SDK sets interstitialAd when it
 * starts loading one and reports through InterstitialAdListener; no SDK is served here, so it
 * stays null and launches run at once.
 */
final class InterstitialAdManager {
    /**
     * The SDK's interstitial, null while there is none.
     */
    Object interstitialAd;

    boolean loading;

    /**
     * The launch held while the interstitial shows; it runs when the ad closes or fails.
     */
    LaunchRequest heldLaunch;

    boolean isReady() {
        // An ad that is still loading counts as not ready until finishLoading clears the flag.
        return this.interstitialAd != null && !this.loading;
    }

    void finishLoading() {
        this.loading = false;
    }

    void onInterstitialClosed() {
        final LaunchRequest REQUEST = this.heldLaunch;

        // Cleared first, so the launch runs once even if the ad reports again.
        this.heldLaunch = null;

        if (REQUEST != null) {
            REQUEST.run();
        }
    }

    void onInterstitialFailed() {
        // A failed ad lets the held launch go, just as a closed one does.
        this.onInterstitialClosed();
    }
}
