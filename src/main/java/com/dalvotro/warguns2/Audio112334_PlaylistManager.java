/*
 * A started service that runs LOAD, EXPAND and SAVE jobs for one shared playlist kept in static
 * fields. onStartCommand picks a counter by action, raises it and queues the job on a
 * single-thread executor. The job sets the static status and builds a result intent, and report
 * posts the broadcast and stopSelf to the main thread before the counter drops. The playlist is
 * stored as indented JSON in the app's files directory: write uses toJson, and load uses readText
 * and fromJson. isWorking, isExpanding, isSaving and getStatus read only the static counters and
 * status.
 */
package com.dalvotro.warguns2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads, expands and saves the Audio112334 playlist on one background thread, one job at a time,
 * and reports each result as a broadcast (category DEFAULT). The playlist travels through the
 * static setPlaylist / getPlaylist; a job works on the playlist set when it runs.
 */
public class Audio112334_PlaylistManager extends Service {
    /**
     * The three actions onStartCommand accepts; any other action, or a null intent, ends that
     * start at once with no job.
     */
    static final String ACTION_LOAD = "com.dalvotro.warguns2.Audio112334.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dalvotro.warguns2.Audio112334.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dalvotro.warguns2.Audio112334.PlaylistManager.action.SAVE";
    /**
     * Extras of the request intents. FILENAME is a name inside the files directory, and MAX_AGE is
     * a long in milliseconds for LOAD. The four RES_ID extras are string-array resource ids for
     * EXPAND, and SAVE_AFTER_EXPANDING is a boolean.
     */
    static final String EXTRA_FILENAME = "com.dalvotro.warguns2.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvotro.warguns2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dalvotro.warguns2.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvotro.warguns2.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvotro.warguns2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvotro.warguns2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvotro.warguns2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Added to every result broadcast as the name of the status at the moment report runs.
     */
    static final String EXTRA_STATUS = "com.dalvotro.warguns2.PlaylistManager.extra.STATUS";
    /**
     * Actions of the result broadcasts; a failed EXPAND and a failed SAVE both send ERROR, and the
     * STATUS extra (ERROR_EXPANDING or ERROR_SAVING) tells them apart.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.ERROR";

    /**
     * Static and volatile: the worker thread writes them, and any thread may read them through the
     * static getters, even while no service instance exists.
     */
    private static volatile Playlist playlist;
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;
    // Jobs started and not finished, by kind.
    private static final AtomicInteger loading = new AtomicInteger();
    private static final AtomicInteger expanding = new AtomicInteger();
    private static final AtomicInteger saving = new AtomicInteger();

    /**
     * Created in onCreate; one thread means jobs run in the order they were started, so a SAVE
     * queued after an EXPAND writes the expanded playlist.
     */
    private ExecutorService executor;
    /**
     * Posts results back to the main thread, where sendBroadcast and stopSelf run.
     */
    private Handler mainHandler;

    /**
     * No copy is taken: jobs work on this same object, so EXPAND's setItems changes the caller's
     * instance.
     */
    public static void setPlaylist(final Playlist playlist) {
        Audio112334_PlaylistManager.playlist = playlist;
    }

    public static Playlist getPlaylist() {
        return Audio112334_PlaylistManager.playlist;
    }

    /**
     * True from the moment onStartCommand counts a job until that job's finally block, so a job
     * still waiting in the executor queue already counts.
     */
    public static boolean isWorking(final Context context) {
        return Audio112334_PlaylistManager.loading.get() > 0 || Audio112334_PlaylistManager.expanding.get() > 0
                || Audio112334_PlaylistManager.saving.get() > 0;
    }

    public static boolean isExpanding(final Context context) {
        return Audio112334_PlaylistManager.expanding.get() > 0;
    }

    public static boolean isSaving(final Context context) {
        return Audio112334_PlaylistManager.saving.get() > 0;
    }

    /**
     * Shows the last job that changed it; a queued job changes nothing until it starts, so this
     * can still read LOADED while a SAVE waits.
     */
    public static PlaylistStatus getStatus(final Context context) {
        return Audio112334_PlaylistManager.status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        final AtomicInteger counter;
        if (ACTION_LOAD.equals(action)) {
            counter = Audio112334_PlaylistManager.loading;
        }
        else if (ACTION_EXPAND.equals(action)) {
            counter = Audio112334_PlaylistManager.expanding;
        }
        else if (ACTION_SAVE.equals(action)) {
            counter = Audio112334_PlaylistManager.saving;
        }
        else {
            // No counter is touched for an unknown or missing action, so isWorking is unaffected.
            this.stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Counted on the main thread before queuing, so a job waiting behind another already shows
        // in isWorking.
        counter.incrementAndGet();
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Intent result;
                    // The action was checked before queuing, so the last branch here is always
                    // SAVE.
                    if (ACTION_LOAD.equals(action)) {
                        result = Audio112334_PlaylistManager.this.load(intent);
                    }
                    else if (ACTION_EXPAND.equals(action)) {
                        result = Audio112334_PlaylistManager.this.expand(intent);
                    }
                    else {
                        result = Audio112334_PlaylistManager.this.save(intent);
                    }
                    Audio112334_PlaylistManager.this.report(result, startId);
                }
                finally {
                    // After the result is posted, so a finished job's broadcast is already queued
                    // on the main thread when isWorking turns false.
                    counter.decrementAndGet();
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown, not shutdownNow: jobs already queued still run to the end.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread. The status name is read now, before the next job can change it,
     * while the broadcast and stopSelf wait for the main thread.
     */
    private void report(final Intent result, final int startId) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, Audio112334_PlaylistManager.status.name());
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Audio112334_PlaylistManager.this.sendBroadcast(result);
                // stopSelf with this start id stops the service only if it is the latest start, so
                // an earlier job finishing does not end the service while later ones remain.
                Audio112334_PlaylistManager.this.stopSelf(startId);
            }
        });
    }

    /**
     * A missing, too old or unreadable file gives PLAYLIST_NOT_LOADED. A max age of 0 accepts a
     * file of any age.
     */
    private Intent load(final Intent intent) {
        Audio112334_PlaylistManager.status = PlaylistStatus.LOADING;
        final File file = new File(this.getFilesDir(), intent.getStringExtra(EXTRA_FILENAME));
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // The age is now minus lastModified. For example, with a max age of 86400000 a file
        // written 25 hours ago fails this test, and the method falls through to NOT_LOADED without
        // reading the file.
        if (file.isFile() && (maxAge == 0L || System.currentTimeMillis() - file.lastModified() <= maxAge)) {
            try {
                // The shared playlist is replaced only after the whole JSON parses, so on any
                // error it keeps its old value. An unknown enum name in the file throws
                // IllegalArgumentException from valueOf, which is caught below.
                Audio112334_PlaylistManager.playlist = Audio112334_PlaylistManager.fromJson(new JSONObject(Audio112334_PlaylistManager.readText(file)));
                Audio112334_PlaylistManager.status = PlaylistStatus.LOADED;
                return new Intent(BROADCAST_PLAYLIST_LOADED);
            }
            catch (final IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Audio112334_PlaylistManager.status = PlaylistStatus.NOT_LOADED;
        return new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
    }

    /**
     * Fills the playlist with one item per entry of the files, titles, descriptions and track
     * type arrays, and saves it when SAVE_AFTER_EXPANDING is set.
     */
    private Intent expand(final Intent intent) {
        Audio112334_PlaylistManager.status = PlaylistStatus.EXPANDING;
        try {
            // Read once, and the same object is stored back at the end, so a setPlaylist made
            // while this job runs is overwritten.
            final Playlist target = Audio112334_PlaylistManager.playlist;
            final Resources resources = this.getResources();
            // An extra that is left out gives id 0, which getStringArray cannot resolve, so the
            // job ends as ERROR_EXPANDING.
            final String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
            final String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
            final String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
            final String[] types = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
            final ArrayList<AudioItem> items = new ArrayList<AudioItem>(files.length);
            // The files array sets the count. With 3 files and 2 titles, index 2 throws and no
            // items are set on the playlist, while longer titles or descriptions arrays are simply
            // cut off.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
            }
            target.setItems(items);
            // The file is written before the status turns EXPANDED, so a failed write reports
            // ERROR_EXPANDING even though the items were already set on the playlist.
            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                this.write(target, intent.getStringExtra(EXTRA_FILENAME));
            }
            Audio112334_PlaylistManager.playlist = target;
            Audio112334_PlaylistManager.status = PlaylistStatus.EXPANDED;
            return new Intent(BROADCAST_PLAYLIST_EXPANDED);
        }
        catch (final Exception e) {
            // Missing arrays or playlist, arrays of different lengths, an unknown type, or a
            // failed save.
            e.printStackTrace();
            Audio112334_PlaylistManager.status = PlaylistStatus.ERROR_EXPANDING;
            return new Intent(BROADCAST_ERROR);
        }
    }

    private Intent save(final Intent intent) {
        Audio112334_PlaylistManager.status = PlaylistStatus.SAVING;
        try {
            // A null playlist (nothing set) fails here like a write error.
            this.write(Audio112334_PlaylistManager.playlist, intent.getStringExtra(EXTRA_FILENAME));
            Audio112334_PlaylistManager.status = PlaylistStatus.SAVED;
            return new Intent(BROADCAST_PLAYLIST_SAVED);
        }
        catch (final Exception e) {
            e.printStackTrace();
            Audio112334_PlaylistManager.status = PlaylistStatus.ERROR_SAVING;
            return new Intent(BROADCAST_ERROR);
        }
    }

    /**
     * The text is built before the stream opens, so a JSONException leaves the old file as it was;
     * otherwise the file is overwritten with JSON indented by two spaces.
     */
    private void write(final Playlist source, final String filename) throws IOException, JSONException {
        final String text = Audio112334_PlaylistManager.toJson(source).toString(2);
        final Writer writer = new OutputStreamWriter(new FileOutputStream(new File(this.getFilesDir(), filename)), "UTF-8");
        try {
            writer.write(text);
        }
        finally {
            writer.close();
        }
    }

    /**
     * Reads the whole file as UTF-8 in chunks of 4096 chars, so a file of any size loads fully;
     * only read's -1 ends the loop.
     */
    private static String readText(final File file) throws IOException {
        final StringBuilder text = new StringBuilder();
        final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            final char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        finally {
            reader.close();
        }
        return text.toString();
    }

    /**
     * The field names here must match the ones fromJson reads; enums are stored as their name()
     * strings so that valueOf can restore them.
     */
    private static JSONObject toJson(final Playlist source) throws JSONException {
        final JSONArray items = new JSONArray();
        for (int i = 0; i < source.size(); i++) {
            final AudioItem item = source.getItem(i);
            items.put(new JSONObject()
                    .put("uri", item.getUri())
                    .put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("trackType", item.getTrackType().name()));
        }
        return new JSONObject()
                .put("path", source.getPath())
                .put("ownerClassName", source.getOwnerClassName())
                .put("sortOrder", source.getSortOrder().name())
                .put("shuffleMode", source.getShuffleMode().name())
                .put("repeatMode", source.getRepeatMode().name())
                .put("currentIndex", source.getCurrentIndex())
                .put("items", items);
    }

    /**
     * Every key is required: getString, getJSONArray and getInt throw JSONException when one is
     * missing, and load then reports NOT_LOADED.
     */
    private static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist loaded = new Playlist(json.getString("path"), json.getString("ownerClassName"),
                SortOrder.valueOf(json.getString("sortOrder")), ShuffleMode.valueOf(json.getString("shuffleMode")),
                RepeatMode.valueOf(json.getString("repeatMode")));
        final JSONArray array = json.getJSONArray("items");
        final ArrayList<AudioItem> items = new ArrayList<AudioItem>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            items.add(new AudioItem(item.getString("uri"), item.getString("title"), item.getString("description"),
                    TrackType.valueOf(item.getString("trackType"))));
        }
        loaded.setItems(items);
        loaded.setCurrentIndex(json.getInt("currentIndex"));
        return loaded;
    }
}
