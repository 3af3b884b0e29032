package com.dalvotro.warguns2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the metadata of an asset file in the background and hands it to a listener.
 */
public final class MetadataTask extends AsyncTask
        implements MetadataCallback {
    private MetadataListener listener;

    public MetadataTask(final MetadataListener callback) {
        listener = callback;
    }

    /**
     * Builds the metadata from a retriever that has its data source; UrlMetadataTask reads a URL
     * with it too.
     */
    static TrackMetadata read(final MediaMetadataRetriever METADATA_RETRIEVER) {
        // Artist falls back to album artist when the artist tag is missing. Other missing
        // tags reach the builder as null.
        return new TrackMetadataBuilder().title(
                METADATA_RETRIEVER.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(METADATA_RETRIEVER.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                        ? METADATA_RETRIEVER.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        : METADATA_RETRIEVER.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(METADATA_RETRIEVER.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(METADATA_RETRIEVER.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(METADATA_RETRIEVER.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(METADATA_RETRIEVER.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    /**
     * Only the first descriptor is read, so callers must pass at least one element. Any extra
     * elements are ignored.
     */
    private static TrackMetadata extractMetadata(final AssetFileDescriptor... ASSET_FILE_DESCRIPTORS) {
        if (ASSET_FILE_DESCRIPTORS[0] != null) {
            final MediaMetadataRetriever METADATA_RETRIEVER = new MediaMetadataRetriever();

            try {
                final AssetFileDescriptor ASSET_FILE_DESCRIPTOR =
                        ASSET_FILE_DESCRIPTORS[0];

                // Offset and length limit reading to the asset's slice of the file. For example,
                // offset 1000 and length 5000 read bytes 1000 to 5999.
                METADATA_RETRIEVER.setDataSource(
                        ASSET_FILE_DESCRIPTOR.getFileDescriptor(),
                        ASSET_FILE_DESCRIPTOR.getStartOffset(),
                        ASSET_FILE_DESCRIPTOR.getLength());

                return read(METADATA_RETRIEVER);
            } catch (final IllegalArgumentException e) {
                // Both catch paths print the trace and fall through to empty metadata.
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path through the try, including after the successful return.
                try {
                    METADATA_RETRIEVER.release();
                } catch (final java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // No descriptor or reading failed: empty metadata.
        return TrackMetadata.empty();
    }

    /**
     * Reads the metadata in the background thread; the result goes to onPostExecute(Object).
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
        // Only the first element is cast, so execute(descriptor) and an AssetFileDescriptor[]
        // both work.
        return extractMetadata((AssetFileDescriptor) objects[0]);
    }

    @Override
    protected final void onCancelled() {
        // With the listener dropped, a result arriving after cancel reaches no one.
        listener = null;
    }

    /**
     * Delivers the result from doInBackground(Object[]) on the UI thread.
     */
    @Override
    protected final void onPostExecute(final Object METADATA_RESULT) {
        final TrackMetadata METADATA = (TrackMetadata) METADATA_RESULT;

        // Both checks are needed: cancel clears the listener, and the listener may also be null
        // from the constructor.
        if (!isCancelled()) {
            if (listener != null) {
                listener.onMetadataLoaded(METADATA);
            }
        }
    }
}
