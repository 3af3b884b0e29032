/*
 * Forwards every status change of the cache straight to AudioCacheService.broadcastStatusChange,
 * passing the URI and status unchanged to the service given at construction.
 */
package com.dalvotro.warguns2;

/**
 * The service's listener on its cache: each status change goes out as a STATUS_CHANGE broadcast.
 */
final class CacheChangeListener
        implements CacheListener {
    final AudioCacheService service;

    CacheChangeListener(final AudioCacheService SERVICE) {
        service = SERVICE;
    }

    @Override
    public final void onStatusChanged(final String fromUri, final CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
