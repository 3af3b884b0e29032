/*
 * Takes the cache service from its binder when the activity binds, stores it on the activity,
 * turns on the auto-play flag and switches the service to the activity's cache file; on disconnect
 * it clears the flag and hides progress.
 */
package com.dalvotro.warguns2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service connection.
 */
final class CacheServiceConnection
        implements ServiceConnection {
    final Audio112334 activity;

    CacheServiceConnection(final Audio112334 ACTIVITY) {
        activity = ACTIVITY;
    }

    /**
     * We've bound to the service, cast the IBinder and get the service instance
     */
    @Override
    public final void onServiceConnected(final ComponentName CLASS_NAME, final IBinder IBINDER_SERVICE) {
        // This cast holds only when the service returns a LocalBinder; any other binder type makes
        // it throw ClassCastException.
        final LocalBinder BINDER = (LocalBinder) IBINDER_SERVICE;

        activity.audioCacheService = (AudioCacheService) BINDER.getService();

        activity.autoPlayFlag = true;

        activity.audioCacheService.switchCache("Audio112334_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName CLASS_NAME) {
        activity.autoPlayFlag = false;
        activity.hideProgressAction();
    }
}
