/*
 * Forwards each status change to broadcastStatusChange of receiver.service; the service is read
 * from the receiver at every call, not stored here, so the listener follows whatever service the
 * receiver holds.
 */
package com.dalvotro.warguns2;

/**
 * The listener the loader receiver attaches to a freshly loaded cache: each status change goes
 * out as a STATUS_CHANGE broadcast of the receiver's service.
 */
final class CacheMapListener
        implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    CacheMapListener(final AudioCacheService.AudioCacheLoaderReceiver RECEIVER) {
        receiver = RECEIVER;
    }

    @Override
    public final void onStatusChanged(final String fromUri, final CacheStatus status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
