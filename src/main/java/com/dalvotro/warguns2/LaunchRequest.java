/*
 * Pairs an activity with an intent so that a launch can be kept and started later; run() calls
 * startActivity on that same activity.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.content.Intent;

/**
 * An intent to start from an activity, run at once or held until an interstitial is done.
 */
final class LaunchRequest {
    private final Activity activity;

    private final Intent intent;

    LaunchRequest(final Activity ACTIVITY, final Intent INTENT) {
        this.activity = ACTIVITY;
        this.intent = INTENT;
    }

    void run() {
        this.activity.startActivity(this.intent);
    }
}
