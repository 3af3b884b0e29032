// Stand-in for the Google Mobile Ads SDK's AdListener: com.google.android.gms.ads is not served
// here, so this holds only the three callbacks InterstitialAdListener overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(final int errorCode) {
    }

    public void onAdLoaded() {
    }
}
