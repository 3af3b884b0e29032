/*
 * Robolectric tests run against a loopback HTTP server that serves a short audio body, an HTML
 * page under an audio name and a slow stream. Each test starts the launcher screen through Device
 * and waits until the bound AudioCacheService has loaded its cache file. It then drives the
 * service by context items, intents or direct calls and checks it, the cache directory, saved map
 * files and recorded broadcasts. stop clears the static ad state between tests.
 */
package com.dalvotro.warguns2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache, ActivityLauncher and the ads glue. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the app's intent actions, extras and broadcast names.
     */
    private static final String X = "com.dalvotro.warguns2.";
    /**
     * Cache file that the bound screen's service loads at start; start waits for it.
     */
    private static final String BOUND_FILE = "Audio112334_cache.dat";
    private static final String EXTRA = X + "extra.";
    /**
     * File used by SAVE_CACHE and LOAD_CACHE when the intent names none.
     */
    private static final String DEFAULT_FILE = "com.dalvotro.warguns2_cache.dat";
    private static final String A = "http://h/a", B = "http://h/b", C = "http://h/c";
    /**
     * Body of every chunk the server sends, so one chunk is the whole tone file.
     */
    private static final byte[] AUDIO = "ID3 a short tone".getBytes();

    private HttpServer server;
    /**
     * Volatile because server threads read it while the test thread sets it in stop.
     */
    private volatile boolean stopped;
    private String base;
    private Device device;
    private ActivityController<? extends Activity> controller;
    private Audio112334 a;
    private AudioCacheService cache;

    /** "CacheTest$Runner" for ActivityLauncher: not an Activity, so runIntent is called. */
    static final class Runner {
        /**
         * runIntent is an instance method, so the activity is kept in a static that the test can
         * read whatever instance ran.
         */
        static Activity ran;

        void runIntent(final Activity activity) {
            ran = activity;
        }
    }

    @Before
    public void serve() throws IOException {
        device = new Device();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> send(ex, "audio/mpeg", 1));
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", 1));
        // 1000 chunks, each followed by a 10 ms pause, keep this download running for about ten
        // seconds unless stopped.
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", 1000));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void send(final HttpExchange ex, final String type, final int chunks) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of 0 tells HttpServer to send the body chunked, with no Content-Length.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            // The sleep sits in the update clause, so every chunk is followed by a 10 ms pause and
            // the loop ends early once stopped is set.
            for (int i = 0; i < chunks && !stopped; i++, Thread.sleep(10)) {
                out.write(AUDIO);
                out.flush();
            }
        } catch (final IOException | InterruptedException e) {
            // the client went away
        }
    }

    @After
    public void stop() {
        stopped = true;
        server.stop(0);
        // These statics outlive the test, so each is cleared for the next one.
        AdFlowController.interstitialAdManager.interstitialAd = null;
        AdFlowController.interstitialAdManager.heldLaunch = null;
        InterstitialHelperBase.adContext = null;
        InterstitialHelperBase.pauseAudioForAd = false;
        InterstitialHelperBase.pausedAudioItem = null;
    }

    /** Starts the screen and waits until the cache service it binds has loaded its cache file. */
    private void start() throws Exception {
        controller = device.start();
        a = (Audio112334) controller.get();
        cache = device.service(AudioCacheService.class);
        // Fails the test if the bound service has not switched to BOUND_FILE within five seconds.
        assertTrue(device.waitFor(() -> BOUND_FILE.equals(cache.cacheFileName)));
    }

    /** The screen's only row: a URL item. */
    private String urlItem(final String name) {
        final String uri = base + name;
        // List.of is immutable, so the item goes into an ArrayList before it replaces the
        // playlist.
        a.playlist.setItems(new ArrayList<>(List.of(new AudioItem(uri, "Web", "", TrackType.URL))));
        return uri;
    }

    private void contextItem(final int group) {
        // Every item has id 0; only its group tells the screen which action to take.
        final RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        assertTrue(a.onContextItemSelected(item));
    }

    private Intent cacheIntent(final String action) {
        // setClass makes the intent explicit, so Device.run can route it to the single
        // AudioCacheService.
        return new Intent(X + "AudioCache.action." + action).setClass(device.app, AudioCacheService.class);
    }

    private Intent download(final String uri) {
        return cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    /** The last AudioCache broadcast of this action, or null. */
    private Intent sent(final String action) {
        Intent last = null;
        // Broadcasts pile up over a test, so the loop keeps the last match.
        for (final Intent i : shadowOf(device.app).getBroadcastIntents()) {
            if ((X + "AudioCache.broadcast." + action).equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    private AudioCacheMap saved(final String fileName) {
        try (FileInputStream in = new FileInputStream(new File(device.app.getFilesDir(), fileName))) {
            return AudioCacheMap.read(in);
        } catch (final IOException | IllegalArgumentException e) {
            // A missing or unreadable file gives the empty map, so a polling waitFor keeps going
            // instead of throwing.
            return AudioCacheMap.EMPTY;
        }
    }

    private Intent nextActivity() {
        // Each call removes the intent it returns, so two calls in a row see two different
        // launches.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void menuDownloadsResetsAndDeletes() throws Exception {
        start();
        final String uri = urlItem("tone.mp3");
        contextItem(11);
        // The downloaded bytes must equal the one AUDIO chunk the server sent, and the DOWNLOADED
        // broadcast carries the path and an autoplay flag.
        assertTrue(device.waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED));
        final String path = cache.getFilePath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        final Intent done = sent("DOWNLOADED");
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        cache.setProgress(uri, 40);
        contextItem(18);
        assertEquals(0, cache.getItem(uri).progress);

        // Deleting removes the file and the entry's cached mark, and returns its status to READY.
        contextItem(19);
        assertTrue(device.waitFor(() -> sent("DELETED") != null));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
    }

    @Test
    public void downloadIntentRefusesHtmlAndReusesAFile() throws Exception {
        start();
        final String uri = base + "tone.mp3";
        final String html = base + "page.mp3";
        device.app.startService(download(uri));
        device.app.startService(download(html));
        assertTrue(device.waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED
                && cache.getStatus(html) == CacheStatus.ERROR));
        // A default of true means this passes only when the extra is present and false.
        assertFalse(sent("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", true));
        assertTrue(sent("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        // no page, no partial file
        assertArrayEquals(new String[] {new File(cache.getFilePath(uri)).getName()}, new File(cache.getCachePath()).list());

        // A second download of a cached URL sends ALREADY_IN_CACHE with the existing path and
        // leaves the status READY.
        device.app.startService(download(uri));
        device.run();
        assertEquals(cache.getFilePath(uri), sent("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        start();
        final String uri = urlItem("slow.mp3");
        contextItem(12);
        final File dir = new File(cache.getCachePath());
        // the partial file has bytes
        assertTrue(device.waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING
                && dir.list().length > 0 && dir.listFiles()[0].length() > 0));
        // Cancelling stops the slow stream and deletes the partial file, so the directory ends up
        // empty.
        contextItem(13);
        assertTrue(device.waitFor(() -> cache.getStatus(uri) == CacheStatus.CANCELLED));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void noConnectionRefusesDownloadAndDelete() throws Exception {
        start();
        final String uri = base + "tone.mp3";
        assertTrue(cache.startDownload(uri, false, false));
        assertTrue(device.waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED));
        // The network becomes available but not connected; startDownload and deleteItem then
        // refuse, and the cached file stays.
        shadowOf(device.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        final String other = base + "page.mp3";
        assertFalse(cache.startDownload(other, false, false));
        assertFalse(cache.deleteItem(uri));
        device.run();
        assertFalse(cache.contains(other));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void boundScreenLoadsSavedMapAndSwitchOrEndSaves() throws Exception {
        final AudioCacheMap map = new AudioCacheMap();
        map.setFinished(A, true);
        // The map is written before start, so the cache is loaded from it when the screen binds.
        Files.write(new File(device.app.getFilesDir(), BOUND_FILE).toPath(), map.toBytes());
        start();
        assertSame(cache, a.audioCacheService);
        assertTrue(cache.isCached(A));

        cache.setStatus(B, CacheStatus.ERROR);
        // switchCache saves the current map, with B's ERROR, to BOUND_FILE and then loads
        // Other.dat; no such file was written, so A is gone.
        a.audioCacheService.switchCache("Other.dat");
        assertTrue(device.waitFor(() -> "Other.dat".equals(cache.cacheFileName)));
        assertFalse(cache.contains(A));
        assertEquals(CacheStatus.ERROR, saved(BOUND_FILE).getStatus(B));

        cache.setStatus(C, CacheStatus.READY);
        // Destroying the service saves the map to the current file, Other.dat, where C's status is
        // checked.
        cache.onDestroy();
        assertTrue(device.waitFor(() -> saved("Other.dat").getStatus(C) == CacheStatus.READY));
    }

    @Test
    public void saveAndLoadIntentsKeepCacheOnBadFile() throws Exception {
        start();
        cache.setStatus(A, CacheStatus.DOWNLOADED);
        // Without a filename, SAVE_CACHE writes DEFAULT_FILE even though the loaded file is
        // BOUND_FILE.
        device.app.startService(cacheIntent("SAVE_CACHE"));
        assertTrue(device.waitFor(() -> saved(DEFAULT_FILE).contains(A)));
        cache.setStatus(B, CacheStatus.READY);

        Files.write(new File(device.app.getFilesDir(), "bad.dat").toPath(), "junk".getBytes());
        // An unreadable file sends an ERROR broadcast and keeps both the old file name and the
        // in-memory map, B included.
        device.app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.dat"));
        assertTrue(device.waitFor(() -> sent("ERROR") != null));
        assertEquals(BOUND_FILE, cache.cacheFileName);
        assertTrue(cache.contains(B));

        // LOAD_CACHE without a filename reads DEFAULT_FILE and replaces the map: A comes back
        // DOWNLOADED and B is gone.
        device.app.startService(cacheIntent("LOAD_CACHE"));
        assertTrue(device.waitFor(() -> DEFAULT_FILE.equals(cache.cacheFileName)));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(A));
        assertFalse(cache.contains(B));
    }

    @Test
    public void launcherStartsByNameOrRunsIntentOrStartsIntent() throws Exception {
        start();
        // A name resolved in the app's package that is an activity is started with
        // FLAG_ACTIVITY_CLEAR_TOP.
        ActivityLauncher.launchNamedActivity(a, "Audio112334", "x");
        final Intent named = nextActivity();
        assertEquals(Audio112334.class.getName(), named.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, named.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A class that is not an activity has runIntent called with the screen; an unknown name
        // starts nothing.
        ActivityLauncher.launchNamedActivity(a, "CacheTest$Runner", "x");
        assertSame(a, Runner.ran);
        ActivityLauncher.launchNamedActivity(a, "NoSuchScreen", "x");
        assertNull(nextActivity());

        final Intent view = new Intent(Intent.ACTION_VIEW).setType("audio/mpeg");
        ActivityLauncher.launchIntent(a, view);
        final Intent started = nextActivity();
        assertTrue(view.filterEquals(started));
        assertEquals(0, started.getFlags());
    }

    @Test
    public void heldLaunchRunsWhenInterstitialClosesOrFails() throws Exception {
        start();
        // A full restart of the screen leaves the content layout with no child views.
        controller.pause().stop().restart().start().resume();
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.contentLayout)).getChildCount());
        final InterstitialAdManager ads = AdFlowController.interstitialAdManager;
        final InterstitialAdListener listener = new InterstitialAdListener(ads);

        // Any non-null interstitial makes launches wait; the second launch replaces the first, so
        // closing the ad starts only "second".
        ads.interstitialAd = new Object();
        ActivityLauncher.launchIntent(a, new Intent("first"));
        ActivityLauncher.launchIntent(a, new Intent("second"));
        assertNull(nextActivity());
        listener.onAdClosed();
        assertEquals("second", nextActivity().getAction());
        assertNull(nextActivity());

        ads.interstitialAd = new Object();
        ActivityLauncher.launchIntent(a, new Intent("third"));
        // A failed load releases the held launch just as a close does.
        listener.onAdFailedToLoad(3);
        assertEquals("third", nextActivity().getAction());

        // leaving the screen drops a launch still waiting for the ad
        ads.interstitialAd = new Object();
        ActivityLauncher.launchIntent(a, new Intent("fourth"));
        // Leaving by back drops the held launch, so the close after it starts nothing.
        a.onBackPressed();
        listener.onAdClosed();
        assertNull(nextActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void adCloseResumesOnlyThePausedItem() throws Exception {
        start();
        final AudioService audio = device.service(AudioService.class);
        audio.setPlaylist(a.playlist);
        // PLAY then PAUSE for track 1 leave the service paused on that item.
        for (final String action : new String[] {"PLAY", "PAUSE"}) {
            device.app.startService(new Intent(X + "audio.action." + action).setClass(device.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        }
        device.run();
        assertTrue(audio.isPaused());
        final InterstitialAdListener listener = new InterstitialAdListener(AdFlowController.interstitialAdManager);

        for (final int index : new int[] {0, 1}) {
            // Each pass sets the static ad state by hand; closing the ad resumes playback only
            // when pausedAudioItem is the item that was paused, index 1.
            InterstitialHelperBase.adContext = a;
            InterstitialHelperBase.pauseAudioForAd = true;
            InterstitialHelperBase.pausedAudioItem = a.playlist.getItem(index);
            listener.onAdClosed();
            device.run();
            assertEquals(index == 1, audio.isPlaying());
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        // Closing the ad clears the paused item.
        assertNull(InterstitialHelperBase.pausedAudioItem);
    }
}
