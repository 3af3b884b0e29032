/*
 * Holds static audio state that the code showing an interstitial and the code reacting to its
 * close share through these fields. onAdFinished lowers only the pause flag; the context, the
 * paused item and audioPaused keep their values here.
 */
package com.dalvotro.warguns2;

import android.content.Context;

/**
 * Audio state around an interstitial: whoever shows the ad sets these, and
 * InterstitialAdListener resumes the paused item when the ad closes.
 */
final class InterstitialHelperBase {
    /**
     * Context the paused audio is resumed through; cleared when the ad closes.
     */
    static Context adContext;

    /**
     * True while the showing ad keeps audio paused.
     */
    static boolean pauseAudioForAd;

    /**
     * Item that was playing when the ad paused audio, or null.
     */
    static AudioItem pausedAudioItem;

    /**
     * Not changed anywhere in this class; other classes set and read it.
     */
    static boolean audioPaused;

    private InterstitialHelperBase() {
    }

    /**
     * The ad is gone, so it no longer holds audio paused.
     */
    static void onAdFinished(final Context CONTEXT) {
        // The CONTEXT argument is not read, and the other three fields are left as they were.
        pauseAudioForAd = false;
    }
}
