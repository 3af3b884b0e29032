/*
 * A single callback taking the item's source URI and its new status.
 */
package com.dalvotro.warguns2;

/**
 * Told by the cache of every status change of one of its items.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheStatus status);
}
