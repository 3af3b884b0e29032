/*
 * Sets an asset sound as a system default sound off the main thread. One background thread per
 * start command does the asset read, the MediaStore insert, the copy and the default setting, then
 * broadcasts the result and stops its own start id. The extras AUDIO_ITEM, AUDIO_FOLDER and
 * RINGTONE_TYPE carry the input.
 */
package com.dalvotro.warguns2;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an asset sound the default ringtone (type 1), notification sound (2) or alarm sound (4),
 * as RingtoneManager numbers them. Each start runs on its own thread: the asset is registered with
 * the MediaStore as that kind of sound in the public Ringtones, Notifications or Alarms folder,
 * copied into that entry and set as the default. RINGTONE_SET is broadcast when that is done,
 * ERROR when a step fails.
 */
public class SetRingtoneService extends Service {
    /**
     * Intent extra and broadcast action names, each scoped by the class's full name.
     */
    static final String AUDIO_ITEM = "com.dalvotro.warguns2.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.dalvotro.warguns2.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.dalvotro.warguns2.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.dalvotro.warguns2.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.dalvotro.warguns2.SetRingtoneService.ERROR";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra the sound becomes the ringtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Reading the asset and writing the MediaStore can take long, and onStartCommand runs on
        // the main thread.
        new Thread(() -> {
            this.broadcast(this.setRingtone(item, folder, type) ? RINGTONE_SET : ERROR);
            // stopSelf(startId) stops the service only when no later start is pending, so
            // overlapping requests each still finish.
            this.stopSelf(startId);
        }).start();
        // If the process is killed, the request is not redelivered.
        return START_NOT_STICKY;
    }

    private boolean setRingtone(final AudioItem item, final String folder, final int type) {
        // The asset is opened first, so a missing one leaves no MediaStore entry behind.
        try (InputStream in = this.getAssets().open(folder + "/" + item.getUri())) {
            // The display name is the URI's last path segment; for example "sounds/boom.mp3" gives
            // "boom.mp3".
            final String name = new File(item.getUri()).getName();
            final ContentValues values = new ContentValues();
            // The MediaStore places the file (its _data is not the app's to set) in the public
            // folder that RELATIVE_PATH names.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            // Exactly one of these flags is true for types 1, 2 and 4. Any other type sets none of
            // them but is still filed under Ringtones by getDirectory.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            final ContentResolver resolver = this.getContentResolver();
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The insert can give null instead of throwing; that also counts as failure.
            if (uri == null) {
                return false;
            }
            // The asset is copied in 8 KB chunks into the new entry's stream.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Changing the default needs the WRITE_SETTINGS permission. A SecurityException from
            // here falls to the RuntimeException catch and leads to ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        }
        catch (final IOException | RuntimeException e) {
            // A caught exception is only logged; the caller learns of it through the ERROR
            // broadcast.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any type that is not notification or alarm, ringtone included, goes to the Ringtones folder.
     */
    private static String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        // A receiver whose filter names the action and the default category matches this
        // broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(intent);
    }
}
