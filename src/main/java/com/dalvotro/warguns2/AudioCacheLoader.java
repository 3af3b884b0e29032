/*
 * A started service that does one file read per start on its own new thread and answers by
 * broadcast; AudioCacheSaver writes the same format. The result carries the file name back, so a
 * receiver can tell which file a broadcast is about. Each thread calls stopSelf with its own start
 * id when it is done.
 */
package com.dalvotro.warguns2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a map saved by AudioCacheSaver from FILENAME in the app's files directory, off the main
 * thread, then broadcasts com.dalvotro.warguns2.AudioCacheLoader.broadcast.LOADED with FILENAME
 * and AUDIO_CACHE (an empty map when the file does not exist yet), or ERROR with FILENAME when
 * the file cannot be read as a map.
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent i = new Intent();
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.dalvotro.warguns2.extra.FILENAME", fileName);
                final File file = new File(getFilesDir(), fileName);
                try {
                    // A cache file not written yet is an empty cache: loading it makes it the
                    // service's current file, so the service saves to it later.
                    AudioCacheMap cache = new AudioCacheMap();
                    // Only existence is checked here: a file that exists but is empty fails
                    // readInt in AudioCacheMap.read with EOFException, and that becomes ERROR.
                    if (file.exists()) {
                        final InputStream in = new BufferedInputStream(new FileInputStream(file));
                        try {
                            cache = AudioCacheMap.read(in);
                        } finally {
                            in.close();
                        }
                    }
                    i.putExtra("com.dalvotro.warguns2.extra.AUDIO_CACHE", cache);
                    i.setAction("com.dalvotro.warguns2.AudioCacheLoader.broadcast.LOADED");
                } catch (final IOException | IllegalArgumentException e) {
                    // an unreadable file, or bytes that do not make a map
                    i.setAction("com.dalvotro.warguns2.AudioCacheLoader.broadcast.ERROR");
                }
                sendBroadcast(i);
                // Ends the service only if no later start came in meanwhile; a newer read keeps it
                // running.
                stopSelf(startId);
            }
        }).start();
        // The intent is not redelivered if the process dies during a read, so no broadcast comes
        // for that start.
        return START_NOT_STICKY;
    }
}
