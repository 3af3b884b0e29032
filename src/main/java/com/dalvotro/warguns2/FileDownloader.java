/*
 * Runs each download start on its own thread and tracks them with a per-URI cancel flag in running
 * and a count in activeDownloads. onStartCommand either sets the flag of a running download or
 * registers a new flag and starts download, which checks for an existing file, opens the
 * connection, screens its content type, copies into a .part temp file and renames it. Every
 * thread's finally removes its flag and calls downloadEnded, which stops the service once the
 * count reaches zero.
 */
package com.dalvotro.warguns2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each start on its own thread. The file is written to a
 * temporary file next to TO_PATH and renamed when complete, so TO_PATH only ever holds a whole
 * download.
 *
 * Started Intents: a download (any action), or com.dalvotro.warguns2.FileDownloader.action.CANCEL
 * with FROM_URI, which stops the running download of that URI.
 * Broadcasts com.dalvotro.warguns2.FileDownloader.broadcast.DOWNLOADING, DOWNLOADED, CANCELLED
 * and ERROR.
 */
public class FileDownloader extends Service {
    private static final String CANCEL = "com.dalvotro.warguns2.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dalvotro.warguns2.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dalvotro.warguns2.extra.";

    // the cancel flag of each running download, by URI
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<String, AtomicBoolean>();
    // the service stops itself once no download is running
    private int activeDownloads;
    /**
     * The newest start id seen; it changes under the same lock as activeDownloads, so
     * downloadEnded stops the service with the latest id.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (this) {
            this.lastStartId = startId;
            if (CANCEL.equals(intent.getAction())) {
                final AtomicBoolean cancelled = this.running.get(fromUri);
                if (cancelled != null) {
                    cancelled.set(true);
                }
                // A cancel counts as a start too, so with nothing running the service stops itself
                // here instead of staying up.
                if (this.activeDownloads == 0) {
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            this.activeDownloads++;
        }
        final AtomicBoolean cancelled = new AtomicBoolean();
        // A new start for a URI that is already downloading replaces that URI's flag, so a later
        // cancel reaches only the newest download.
        this.running.put(fromUri, cancelled);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(intent, cancelled);
                } finally {
                    // The two-argument remove drops the entry only while it still holds this
                    // thread's flag, so it never removes a newer download's flag.
                    FileDownloader.this.running.remove(fromUri, cancelled);
                    downloadEnded();
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    private synchronized void downloadEnded() {
        this.activeDownloads--;
        if (this.activeDownloads == 0) {
            stopSelf(this.lastStartId);
        }
    }

    private void download(final Intent intent, final AtomicBoolean cancelled) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        final File target = new File(toPath);

        // DOWNLOADING goes out first, even when the file then turns out to exist already.
        sendBroadcast(result("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
        // The cache names a file after its URI, so a file already at TO_PATH is an earlier
        // complete download of this URI (the cache had lost track of it): without OVERWRITE it is
        // kept and reported as downloaded.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendDownloaded(fromUri, toPath, autoplay);
            return;
        }

        HttpURLConnection connection = null;
        File temp = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            // The Accept header has to be set before getContentType below, which sends the
            // request.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // refuse a response of an unwanted type (an HTML page instead of the audio file)
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are cut off and case is folded: "Text/HTML; charset=UTF-8" becomes
                // "text/html", so the list is matched against lower-case types.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(fromUri, "Unacceptable content type: " + mimeType);
                    return;
                }
            }
            final InputStream in = connection.getInputStream();
            // The temp file sits in TO_PATH's folder, named after the target with a random part
            // and .part, so the later renameTo stays within one folder.
            temp = File.createTempFile(target.getName(), ".part", target.getParentFile());
            final OutputStream out = new FileOutputStream(temp);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read of up to 8192 bytes, so a cancel takes
                // effect after the read in progress returns.
                while (!cancelled.get() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // Both the cancelled and the failed-rename branches delete the temp file and leave
            // TO_PATH untouched.
            if (cancelled.get()) {
                temp.delete();
                sendBroadcast(result("CANCELLED", fromUri));
            } else if (temp.renameTo(target)) {
                sendDownloaded(fromUri, toPath, autoplay);
            } else {
                temp.delete();
                sendError(fromUri, "Unable to store " + toPath);
            }
        } catch (final IOException e) {
            // temp is still null when the failure came before the file was created, such as while
            // connecting.
            if (temp != null) {
                temp.delete();
            }
            sendError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                // disconnect runs on every path, the early return for an unacceptable type
                // included.
                connection.disconnect();
            }
        }
    }

    /**
     * A FileDownloader broadcast of the given kind for the URI; callers add the other extras.
     */
    private static Intent result(final String kind, final String fromUri) {
        final Intent i = new Intent(BROADCAST + kind);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", fromUri);
        return i;
    }

    private void sendDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        sendBroadcast(result("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUTOPLAY", autoplay));
    }

    private void sendError(final String fromUri, final String errorMessage) {
        sendBroadcast(result("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage));
    }
}
