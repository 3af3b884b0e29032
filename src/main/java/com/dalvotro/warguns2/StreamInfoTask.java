/*
 * Fetches and parses a SHOUTcast-style status line off the UI thread. doInBackground derives the
 * status URL from the stream URL, reads at most a few KB and parses it into a DialogProvider, or
 * gives null. onPostExecute on the UI thread then calls the callback's loaded or failed method.
 * Cancelling drops the callback, so a late result reaches no one.
 */
package com.dalvotro.warguns2;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html on the stream's host and port, in the background.
 * Its body holds one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title. Example: "12,1,40,100,9,128,Song Title".
 */
final class StreamInfoTask extends AsyncTask<String, Void, DialogProvider>
        implements MetadataCallback {
    private static final int TIMEOUT_MILLIS = 5000;
    // A server that answers with its audio stream instead of the page is not read on and on.
    private static final int MAX_PAGE_CHARS = 4096;

    /**
     * Not final, because onCancelled clears it.
     */
    private StreamInfoCallback callback;

    StreamInfoTask(final StreamInfoCallback CALLBACK) {
        callback = CALLBACK;
    }

    /**
     * Gives null when the page cannot be had or read.
     */
    @Override
    protected final DialogProvider doInBackground(final String... URIS) {
        try {
            // Only the first argument is used.
            final URL STREAM_URL = new URL(URIS[0]);
            final URL STATUS_URL = new URL(STREAM_URL.getProtocol(), STREAM_URL.getHost(),
                    STREAM_URL.getPort(), "/7.html");
            final HttpURLConnection CONNECTION = (HttpURLConnection) STATUS_URL.openConnection();
            try {
                CONNECTION.setConnectTimeout(TIMEOUT_MILLIS);
                CONNECTION.setReadTimeout(TIMEOUT_MILLIS);
                // SHOUTcast servers send the page only to browsers.
                CONNECTION.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 gives null, and so the failed path.
                if (CONNECTION.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                final StringBuilder PAGE = new StringBuilder();
                // The body is decoded as UTF-8, whatever charset the server declares.
                final Reader READER = new InputStreamReader(CONNECTION.getInputStream(), "UTF-8");
                try {
                    final char[] BUFFER = new char[1024];
                    int count;
                    // The cap is checked before each read, so the text can pass it by up to 1023
                    // chars. For example, 4000 chars plus a full 1024-char read gives 5024.
                    while (PAGE.length() < MAX_PAGE_CHARS && (count = READER.read(BUFFER)) != -1) {
                        PAGE.append(BUFFER, 0, count);
                    }
                } finally {
                    READER.close();
                }
                return parse(PAGE.toString());
            } finally {
                // The connection is released on every exit, including the early null return and
                // exceptions.
                CONNECTION.disconnect();
            }
        } catch (final IOException e) {
            // Timeouts, bad URLs and read errors all end here as null, which leads to
            // onStreamInfoFailed.
            e.printStackTrace();
            return null;
        }
    }

    private static DialogProvider parse(final String PAGE) {
        // The tags go; the song title keeps any commas of its own.
        final String[] FIELDS = PAGE.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields is treated like an unreadable page.
        if (FIELDS.length < 7) {
            return null;
        }
        try {
            return new DialogProvider(Integer.parseInt(FIELDS[0].trim()),
                    Integer.parseInt(FIELDS[1].trim()), Integer.parseInt(FIELDS[2].trim()),
                    Integer.parseInt(FIELDS[3].trim()), Integer.parseInt(FIELDS[4].trim()),
                    Integer.parseInt(FIELDS[5].trim()), FIELDS[6].trim());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected final void onCancelled() {
        // After a cancel, onPostExecute is not called; with the callback gone, nothing can be
        // reported anyway.
        callback = null;
    }

    @Override
    protected final void onPostExecute(final DialogProvider STREAM_INFO) {
        // Both checks together make a cancelled task stay silent.
        if (!isCancelled() && callback != null) {
            if (STREAM_INFO != null) {
                callback.onStreamInfoLoaded(STREAM_INFO);
            } else {
                callback.onStreamInfoFailed();
            }
        }
    }
}
