package com.dalvotro.warguns2;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

/// <summary>
/// Ad listener to handle the interstitial ad events.
/// </summary>
final class InterstitialAdListener extends AdListener {
    /**
     * The manager whose ad state this listener clears and whose callbacks it drives.
     */
    final InterstitialAdManager manager;

    /// <summary>
    /// Create an instance of the ad listener for the specified ad manager.
    /// </summary>
    /// <param name="MANAGER">The ad manager that the ad listener will manage.</param>
    InterstitialAdListener(final InterstitialAdManager MANAGER) {
        // Store our ad manager.
        manager = MANAGER;
    }

    /// <summary>
    /// Called when the interstitial ad is closed.
    /// </summary>
    @Override
    public final void onAdClosed() {
        // The closed ad is released first, so the manager holds no finished ad on any path below.
        manager.interstitialAd = null;
        final Context CONTEXT = InterstitialHelperBase.adContext;
        // Audio is handled only when a context exists and the ad was marked as pausing audio;
        // otherwise only the context is cleared and the manager told.
        if (CONTEXT != null && InterstitialHelperBase.pauseAudioForAd) {
            InterstitialHelperBase.onAdFinished(CONTEXT);

            // Check if an audio item was paused.
            if (InterstitialHelperBase.pausedAudioItem != null) {
                // Resume audio playback.
                final Intent INTENT = new Intent("com.dalvotro.warguns2.audio.action.PLAY_IF_PAUSED", null,
                        CONTEXT, AudioService.class);
                // The paused item goes with the intent so the service resumes that same item. The
                // field is cleared after, so a later close cannot resume it again.
                INTENT.putExtra("com.dalvotro.warguns2.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                CONTEXT.startService(INTENT);
                InterstitialHelperBase.pausedAudioItem = null;
            } else {
                // With no item to resume, only the paused flag is cleared.
                InterstitialHelperBase.audioPaused = false;
            }
        }

        // Cleared on every close, so the static field no longer holds the Context.
        InterstitialHelperBase.adContext = null;

        manager.onInterstitialClosed();
    }

    /// <summary>
    /// Called when an ad request failed.
    /// </summary>
    @Override
    public final void onAdFailedToLoad(final int ERROR_CODE) {
        // Failure ends loading just as a successful load does.
        manager.finishLoading();
        manager.interstitialAd = null;
        manager.onInterstitialFailed();
    }

    /// <summary>
    /// Called when the interstitial ad is loaded.
    /// </summary>
    @Override
    public final void onAdLoaded() {
        manager.finishLoading();
    }
}
