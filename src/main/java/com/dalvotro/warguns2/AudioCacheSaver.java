/*
 * A started service that turns the map it is given into bytes on the main thread, then writes them
 * on a new thread for each start; AudioCacheLoader reads the same bytes back. Every start gets
 * exactly one broadcast naming its file, and each thread ends only its own start with
 * stopSelf(startId).
 */
package com.dalvotro.warguns2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files directory, off the main thread, then
 * broadcasts com.dalvotro.warguns2.AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.dalvotro.warguns2.extra.AUDIO_CACHE");
        // The bytes are taken here on the main thread: the map may be the service's live cache,
        // which the main thread keeps changing. Only the writing runs in the background.
        final byte[] data = cache.toBytes();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays SAVED unless an IOException from opening, writing or closing replaces it
                // with ERROR; a broadcast is sent either way.
                String action = "com.dalvotro.warguns2.AudioCacheSaver.broadcast.SAVED";
                try {
                    final FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName));
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (final IOException e) {
                    action = "com.dalvotro.warguns2.AudioCacheSaver.broadcast.ERROR";
                }
                final Intent i = new Intent(action);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.dalvotro.warguns2.extra.FILENAME", fileName);
                sendBroadcast(i);
                // Ends the service only if this is the latest start, so a later save still running
                // keeps the service alive.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
