/*
 * Declares the two calls an ad chain implementor answers; the advance step receives the activity
 * and the placeholder view.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.view.View;

/**
 * Moves along the chain of ad networks: back to the first one, or on to the next one when the
 * current network has no ad.
 */
public interface FallbackController {
    void resetFallback();

    void advanceFallback(Activity ACTIVITY, View PLACE_HOLDER);
}
