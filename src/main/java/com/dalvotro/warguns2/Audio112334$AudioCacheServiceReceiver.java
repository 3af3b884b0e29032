package com.dalvotro.warguns2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts; its handler ignores every intent.
 */
public class Audio112334$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio112334 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cache broadcasts need no handling in this activity.
    }
}
