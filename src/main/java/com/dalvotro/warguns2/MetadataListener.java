/*
 * A one-method callback through which a finished metadata read reports its result.
 */
package com.dalvotro.warguns2;

/**
 * Receives the metadata a task read, on the UI thread.
 */
interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
