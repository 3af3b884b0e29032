/*
 * Checks Audio112334's long-press context menu, its sharing, and its track info dialog. Each test
 * gets a fresh Device and activity from @Before. Helpers either long-press a real row to read the
 * context menu, or call onContextItemSelected directly, with the group id choosing the action and
 * the item id choosing the row. A local HttpServer plays a live stream's /7.html status page, with
 * a semaphore gate that can hold its reply and a counter of fetches. Results are read from
 * broadcasts, Settings.System values, MediaStore rows, toasts, shared intents and the activity's
 * managed dialog 2.
 */
package com.dalvotro.warguns2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** Ringtones, sharing and track info. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The broadcast the service sends once a sound has been set; tests count it to know when the
     * work is done.
     */
    private static final String SET = "com.dalvotro.warguns2.SetRingtoneService.RINGTONE_SET";
    private Device device;
    private Audio112334 a;
    private HttpServer server;
    /**
     * The field is volatile because a test may swap it before server threads read it. With one
     * permit, each request takes the permit and gives it back, so replies pass. With zero permits,
     * the handler blocks until the test releases it.
     */
    private volatile Semaphore gate = new Semaphore(1);
    /**
     * Counts requests for /7.html, to prove that a failed page is not fetched again.
     */
    private final AtomicInteger asked = new AtomicInteger();

    @Before
    public void start() throws Exception {
        device = new Device();
        a = (Audio112334) device.start().get();
    }

    @After
    public void stopServer() {
        // Releasing here frees a handler still blocked on the gate, so stop(0) does not leave a
        // thread waiting.
        gate.release();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Layout comes first so the ListView has child views. Child index row equals adapter position
     * because the list is scrolled to the top. The context menu appears as an AlertDialog whose
     * adapter items are MenuItems.
     */
    private List<MenuItem> longPress(final int row) {
        final View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        a.getListView().getChildAt(row).performLongClick();
        final ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        final List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            items.add((MenuItem) menu.getItem(i));
        }
        return items;
    }

    /**
     * Skips the menu. The group id selects the action and the item id selects the row, as the
     * calls below show: (2, 1) is the notification sound for row 1, and (6, 1) is track info for
     * row 1.
     */
    private void select(final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    private void items(final AudioItem... items) {
        // List.of is immutable, so it is copied into an ArrayList before the playlist gets it.
        a.playlist.setItems(new ArrayList<>(List.of(items)));
    }

    private long broadcasts(final String action) {
        // Counts every broadcast the shadow application recorded with this action, including
        // earlier ones.
        return shadowOf(device.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private void assertShared(final String text) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check
        // consecutive shares.
        final Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The track info dialog (2), once it shows. */
    private Dialog info() {
        // The info dialog appears only after a background task, so the test polls until managed
        // dialog 2 exists and is showing.
        assertTrue(device.waitFor(() -> shadowOf(a).getDialogById(2) != null && shadowOf(a).getDialogById(2).isShowing()));
        return shadowOf(a).getDialogById(2);
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // Hidden views give null, so tests can assert that a field is left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A live stream item whose server answers /7.html with the given status. */
    private String stream(final int status) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            gate.acquireUninterruptibly();
            gate.release();
            // Shoutcast 7.html fields in order: current listeners, status, peak, max, unique
            // listeners, bitrate, song title.
            final byte[] page = "<html><body>12,1,40,100,9,128,Song Title</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(status, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The item points at /live, while the handler serves /7.html on the same host. The
        // activity must derive the status page from the stream's host.
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        items(new AudioItem(uri, "Live", "", TrackType.LIVE_STREAM));
        return uri;
    }

    @Test
    public void longPressSetsRingtoneNotificationAndAlarm() throws Exception {
        // Copies are written to external storage, so it must report mounted.
        ShadowEnvironment.setExternalStorageState("mounted");
        final String[] keys = {"ringtone", "notification_sound", "alarm_alert"};
        final String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        final String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Menu item row and list row share an index. Item 0 sets the ringtone, 1 the notification
        // sound and 2 the alarm, each for the track in that row.
        for (int row = 0; row < 3; row++) {
            final List<MenuItem> menu = longPress(row);
            assertEquals(4, menu.size());
            a.onContextItemSelected(menu.get(row));
            final int sets = row + 1;
            // The SET count is cumulative, so the third round waits for 3.
            assertTrue(device.waitFor(() -> broadcasts(SET) == sets));
            // The setting holds a content URI. Its MediaStore row must carry the matching flag,
            // and its _data must point to a byte-for-byte copy of the asset in the matching public
            // folder.
            final Uri uri = Uri.parse(Settings.System.getString(a.getContentResolver(), keys[row]));
            try (Cursor c = a.getContentResolver().query(uri, new String[] {"_data", flags[row]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getInt(1));
                final File copy = new File(c.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[row]), copy.getParentFile());
                final String asset = a.playlist.getFolder() + "/" + a.playlist.getItemUri(row);
                assertArrayEquals(a.getAssets().open(asset).readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void ringtoneRefusalsAndFailure() throws Exception {
        final TelephonyManager phone = (TelephonyManager) a.getSystemService("phone");
        // On a device with no phone, the ringtone entry (group 1) is left out, leaving
        // notification, alarm and share.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ShadowEnvironment.setExternalStorageState("mounted");
        final List<MenuItem> menu = longPress(0);
        assertEquals(List.of(2, 3, 4), menu.stream().map(MenuItem::getGroupId).toList());
        // Asking for group 1 anyway only shows the Wi-Fi toast.
        select(1, 0);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        items(new AudioItem("http://127.0.0.1:1/live", "Live", "", TrackType.LIVE_STREAM),
                new AudioItem("missing.wav", "Ghost", "", TrackType.ASSET));
        select(3, 0);
        // A live stream is refused as an alarm sound before any copy is attempted.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("removed");
        select(2, 1);
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        // With storage removed, the refusal comes before the service is started.
        assertNull(shadowOf(device.app).peekNextStartedService());
        // A sound the service cannot read: ERROR, no default set.
        ShadowEnvironment.setExternalStorageState("mounted");
        select(2, 1);
        assertTrue(device.waitFor(() -> broadcasts("com.dalvotro.warguns2.SetRingtoneService.ERROR") == 1));
        assertEquals(0, broadcasts(SET));
        assertNull(Settings.System.getString(a.getContentResolver(), "notification_sound"));
    }

    @Test
    public void shareFromLongPressMenuAndActionBar() throws Exception {
        // Position 1 starts Pistol playing.
        a.getListView().performItemClick(null, 1, 1);
        assertTrue(device.waitFor(() -> a.audioService.isPlaying()));
        // Sharing from a long-pressed row uses that row's title, here Shotgun from row 2. The
        // action bar's share uses the playing track.
        a.onContextItemSelected(longPress(2).get(3));
        assertShared("Listening to Shotgun");
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.share, 0));
        assertShared("Listening to Pistol");
        // The action bar's provider offers a share target; picking it sends the intent.
        final ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(chat, filter);
        // A separate ActionBarSherlock menu is filled by the activity's own onCreateOptionsMenu,
        // so the share item and its provider can be reached directly.
        final MenuWrapper bar = new MenuWrapper(new MenuBuilder(a));
        a.onCreateOptionsMenu(bar);
        final SubMenu targets = bar.addSubMenu("");
        ((ShareActionProvider) bar.findItem(R.id.share).getActionProvider()).onPrepareSubMenu(targets);
        // Target item id 0 is the single registered activity. Choosing it sends the share intent.
        assertTrue(targets.performIdentifierAction(0, 0));
        assertShared("Listening to Pistol");
    }

    @Test
    public void assetTrackInfoShowsWhatTheRetrieverReports() throws Exception {
        final long offset;
        // Robolectric tells asset descriptors apart by their start offset. The transform below
        // maps (descriptor, offset) to "asset@" + offset, so metadata registered under that key
        // reaches the retriever.
        try (AssetFileDescriptor fd = a.getAssets().openFd(a.playlist.getFolder() + "/" + a.playlist.getItemUri(1))) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, o) -> "asset@" + o);
        final DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pistol Shot");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gunsmith");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1911");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        select(6, 1);
        // A progress dialog shows while the task runs.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(a.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        final Dialog info = info();
        // Dialog 3 is never created on success.
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals("Pistol Shot", text(info, R.id.title_text));
        assertEquals("Gunsmith", text(info, R.id.artist_text));
        assertEquals("1911", text(info, R.id.year_text));
        // The description comes from the playlist item and not from the retriever.
        assertEquals("A pistol shot", text(info, R.id.description_text));
        assertNull(text(info, R.id.album_text));
        // The album is absent, so both its text and its heading are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertNull(text(info, R.id.shoutcast_text));
        // The 2500 ms duration becomes the seek bar's maximum.
        assertEquals(2500, ((SeekBar) a.findViewById(R.id.seek_bar)).getMax());
        // One descriptor given as it is, not in an array, reads the same.
        final TrackMetadata[] read = new TrackMetadata[1];
        // The callback receives the metadata, and the duration stays the retriever's string,
        // "2500".
        new MetadataTask(m -> read[0] = m).execute(a.getAssets().openFd(a.playlist.getFolder() + "/" + a.playlist.getItemUri(1)));
        assertTrue(device.waitFor(() -> read[0] != null));
        assertEquals("2500", read[0].getDuration());
    }

    @Test
    public void urlTrackInfoFallsBackToTheItemTitle() throws Exception {
        // Port 1 is never contacted: the shadow retriever answers using the URL string as its key.
        items(new AudioItem("http://127.0.0.1:1/song.mp3", "Web Song", "", TrackType.URL));
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Range Day");
        select(6, 0);
        final Dialog info = info();
        // The metadata holds no title, so the item's title is shown.
        assertEquals("Web Song", text(info, R.id.title_text));
        assertEquals("Range Day", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        stream(200);
        select(6, 0);
        final Dialog info = info();
        // The status page's song title is appended to the item title after a blank line. The
        // page's numbers fill the status text: 12 listeners with 9 unique, peak 40, max 100 and
        // 128 kbps.
        assertEquals("Live\n\nSong Title", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void badStatusPageIsNotAskedAgain() throws Exception {
        // A 404 page leaves only the item title and records the stream URI in lastBad7Html.
        final String uri = stream(404);
        select(6, 0);
        Dialog info = info();
        assertEquals("Live", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(uri, a.lastBad7Html);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run();
        assertFalse(info.isShowing());
        // Asking again for the same URI skips the fetch, so the server sees a single request.
        select(6, 0);
        info = info();
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        // The gate has no permit, so the server holds its reply and the task is still running when
        // the progress dialog is cancelled.
        gate = new Semaphore(0);
        stream(200);
        select(6, 0);
        final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) a.currentTask;
        ShadowDialog.getLatestDialog().cancel();
        device.run();
        // Cancelling clears currentTask at once, before the task ends.
        assertNull(a.currentTask);
        // Releasing the gate lets the reply go out. The task then finishes as cancelled and never
        // shows dialog 2 or sets showingTrackInfo.
        gate.release();
        assertTrue(device.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertTrue(task.isCancelled());
        assertNull(shadowOf(a).getDialogById(2));
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void unreadableAssetEndsTheProgressWithAToast() throws Exception {
        // The asset does not exist, so reading it fails. The activity ends with a toast naming the
        // track, keeps no task, and opens neither dialog.
        items(new AudioItem("missing.wav", "Ghost", "", TrackType.ASSET));
        select(6, 0);
        device.run();
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals("Unable to get track info for Ghost", ShadowToast.getTextOfLatestToast());
        assertNull(a.currentTask);
        assertNull(shadowOf(a).getDialogById(2));
    }
}
