/*
 * Runs a MediaMetadataRetriever off the main thread for one URL and reads its fields through
 * MetadataTask.read. The result goes to the listener on the main thread, unless the task was
 * cancelled first.
 */
package com.dalvotro.warguns2;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a URL item in the background and hands it to a listener.
 */
final class UrlMetadataTask extends AsyncTask<String, Void, TrackMetadata>
        implements MetadataCallback {
    private MetadataListener listener;

    UrlMetadataTask(final MetadataListener callback) {
        listener = callback;
    }

    @Override
    protected final TrackMetadata doInBackground(final String... URLS) {
        final MediaMetadataRetriever METADATA_RETRIEVER = new MediaMetadataRetriever();

        try {
            // An empty header map sends no extra request headers; with no URL argument, URLS[0]
            // throws ArrayIndexOutOfBoundsException, which the catch turns into empty metadata.
            METADATA_RETRIEVER.setDataSource(URLS[0], new HashMap<String, String>());

            return MetadataTask.read(METADATA_RETRIEVER);
        } catch (final RuntimeException e) {
            // An unreadable URL gives empty metadata.
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            try {
                // Runs on both paths, so the retriever is released even when reading fails.
                METADATA_RETRIEVER.release();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackMetadata METADATA) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(METADATA);
        }
    }
}
