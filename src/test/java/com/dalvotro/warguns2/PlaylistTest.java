/*
 * Checks the Audio112334 activity's first screen, the saving and loading of its playlist file, and
 * how Prev and Next move the cursor under each repeat mode. Each test starts the activity through
 * Device and then polls Audio112334_PlaylistManager.isWorking(null) until it is false before it
 * reads rows or the file. Loads, saves and refreshes finish later than the call that starts them,
 * so reading sooner would see a half-built list or an old file. Helpers read the JSON file,
 * overwrite it with a chosen age, render adapter rows without layout and click buttons to return
 * the new index.
 */
package com.dalvotro.warguns2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The screen's start and the playlist's persistence and cursor rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /** A saved list whose first title differs from the track arrays. */
    private static final String SAVED = "{\"path\":\"Audio112334/playlist_564338_527763_112334\","
            + "\"ownerClassName\":\"com.dalvotro.warguns2.Audio112334\",\"sortOrder\":\"MANUAL\","
            + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"items\":["
            + "{\"uri\":\"rifle.wav\",\"title\":\"Sniper\",\"description\":\"d\",\"trackType\":\"ASSET\"}]}";
    /**
     * A new Device for each test, since JUnit builds a fresh instance per test method.
     */
    private final Device device = new Device();
    /**
     * The file the activity saves the playlist to. Tests rewrite it to control what the next start
     * loads, then read it back to see what was saved.
     */
    private final File file = new File(this.device.app.getFilesDir(), "Audio112334_playlist.json");

    @After
    public void settle() {
        // The manager's counters are static: leave no job running for the next test.
        assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
    }

    /**
     * Returns only after the manager is idle, so the list already holds what the file or the track
     * arrays gave it.
     */
    private Audio112334 start() throws Exception {
        final Audio112334 a = (Audio112334) this.device.start().get();
        assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
        return a;
    }

    /**
     * Asks the adapter for a fresh row view with no recycled view, so this works before any layout
     * pass. It assumes each row is a single TextView.
     */
    private static String row(final Audio112334 a, final int i) {
        final ListView list = a.getListView();
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The age in milliseconds is subtracted from the current time, because the activity's reload
     * decision depends on the file's modification time. The assert fails the test if the file
     * system refuses the new time.
     */
    private void write(final String text, final long age) throws Exception {
        Files.write(this.file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(this.file.setLastModified(System.currentTimeMillis() - age));
    }

    /**
     * Depth-first search that returns the first view of the class in child order, or null if there
     * is none. The loop condition also stops at leaf views.
     */
    private static <T extends View> T find(final View view, final Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the button, lets Device run the work the click queued, and returns the playlist
     * cursor after it.
     */
    private int press(final Audio112334 a, final int id) {
        a.findViewById(id).performClick();
        this.device.run();
        return a.playlist.getCurrentIndex();
    }

    @Test
    public void startShowsTitledScreenWithArrayRows() throws Exception {
        // With no file saved, the rows must match the track title array one for one and in the
        // same order.
        final Audio112334 a = this.start();
        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
        assertTrue(((ImageView) a.findViewById(R.id.background_image)).getDrawable() != null);
        assertTrue(a.findViewById(R.id.contentLayout) instanceof LinearLayout);
        final String[] titles = a.getResources().getStringArray(R.array.Audio112334_track_titles);
        assertEquals(titles.length, a.getListView().getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(a, i));
        }
    }

    @Test
    public void firstStartSavesAndLaterStartLoadsTheFile() throws Exception {
        // The first start expands the arrays and saves them, so the file holds "Rifle".
        final ActivityController<?> first = this.device.start();
        assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
        assertTrue(this.read().contains("\"Rifle\""));
        // The activity is torn down and the test waits before editing the file, so a save made
        // during teardown cannot overwrite the edit.
        first.pause().stop().destroy();
        assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
        // Renaming only the first title proves the second start loads the file and does not expand
        // the arrays again. Row 0 becomes "Sniper" while row 1 stays "Pistol".
        this.write(this.read().replace("\"Rifle\"", "\"Sniper\""), 0);
        final Audio112334 later = this.start();
        assertEquals("Sniper", row(later, 0));
        assertEquals("Pistol", row(later, 1));
    }

    @Test
    public void refreshShowsSpinnerAndReexpands() throws Exception {
        // SAVED holds a single item titled Sniper with age 0, so the start loads it and not the
        // arrays.
        this.write(SAVED, 0);
        final Audio112334 a = this.start();
        assertEquals("Sniper", row(a, 0));
        // The refresh item is reached through the ActionMenuView found under the decor view.
        final Menu menu = find(a.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        final MenuItem refresh = menu.findItem(R.id.refresh);
        // The item has no action view at rest. During a refresh a ProgressBar takes its place, and
        // it is cleared when the job ends.
        assertNull(refresh.getActionView());
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(this.device.waitFor(() -> refresh.getActionView() == null));
        // After the refresh the list is expanded from the arrays again: 4 rows with Rifle first,
        // and the saved file no longer contains Sniper.
        assertEquals(4, a.getListView().getAdapter().getCount());
        assertEquals("Rifle", row(a, 0));
        assertFalse(this.read().contains("Sniper"));
    }

    @Test
    public void oldOrCorruptFileFallsBackToExpansion() throws Exception {
        // First case: SAVED backdated by 25 × 3600 × 1000 = 90,000,000 ms. Second case: fresh but
        // truncated JSON. The == check compares references, and it works because the array holds
        // the SAVED constant itself.
        for (final String text : new String[] {SAVED, "{\"path\":"}) {
            // Older than the 24 hours onCreate allows, then fresh but unreadable.
            this.write(text, text == SAVED ? 25 * 3600 * 1000L : 0);
            final ActivityController<?> c = this.device.start();
            final Audio112334 a = (Audio112334) c.get();
            assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
            assertEquals(4, a.getListView().getAdapter().getCount());
            assertEquals("Rifle", row(a, 0));
            assertTrue(this.read().contains("\"Rifle\""));
            // Each round tears its activity down and waits, so the next round starts a new
            // activity that reads the file again.
            c.pause().stop().destroy();
            assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
        }
    }

    @Test
    public void stopSavesTheListAndRestartReloadsIt() throws Exception {
        final ActivityController<?> c = this.device.start();
        final Audio112334 a = (Audio112334) c.get();
        assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
        // The first Next lands on row 0 and the second on row 1.
        this.press(a, R.id.next);
        assertEquals(1, this.press(a, R.id.next));
        // Pause and stop without destroy. Stopping saves the list with cursor 1, and the status
        // becomes SAVED.
        c.pause().stop();
        assertTrue(this.device.waitFor(() -> !Audio112334_PlaylistManager.isWorking(null)));
        assertEquals(PlaylistStatus.SAVED, Audio112334_PlaylistManager.getStatus(a));
        // Spaces are removed first, so the check also holds if the JSON is written with spaces
        // after the colons.
        assertTrue(this.read().replace(" ", "").contains("\"currentIndex\":1"));
        this.write(this.read().replace("\"Pistol\"", "\"Revolver\""), 0);
        // The same activity instance is restarted. It must reload the edited file, so row 1 comes
        // to show Revolver.
        c.restart().start().resume();
        assertTrue(this.device.waitFor(() -> row(a, 1).endsWith("Revolver")));
    }

    @Test
    public void prevAndNextFollowTheRepeatMode() throws Exception {
        final Audio112334 a = this.start();
        // OFF: Next stops at the last row, Prev at the first.
        assertEquals(0, this.press(a, R.id.next));
        // With repeat OFF, the first Next moves to row 0, and Prev there stays at 0.
        assertEquals(0, this.press(a, R.id.prev));
        // Jumps to the last of the 4 rows, where Next in OFF mode keeps the index at 3.
        a.playlist.setCurrentIndex(3);
        assertEquals(3, this.press(a, R.id.next));
        // The repeat box: ONE_TRACK repeats a finished track; a manual Next still stops at the end.
        a.findViewById(R.id.indicator_repeat_box).performClick();
        // One click of the repeat box moves OFF to ONE_TRACK. The second click, below, moves it to
        // ALL_TRACKS.
        assertEquals(RepeatMode.ONE_TRACK, a.playlist.getRepeatMode());
        // A track that finished at the last row stays at index 3, and moveToNext still reports
        // true.
        assertTrue(a.playlist.moveToNext(TrackChangeReason.COMPLETED));
        assertEquals(3, a.playlist.getCurrentIndex());
        assertEquals(3, this.press(a, R.id.next));
        // ALL_TRACKS wraps both ways.
        a.findViewById(R.id.indicator_repeat_box).performClick();
        // ALL_TRACKS trace: Next from 3 wraps to 0, Prev from 0 wraps to 3, and the next Prev goes
        // to 2.
        assertEquals(0, this.press(a, R.id.next));
        assertEquals(3, this.press(a, R.id.prev));
        assertEquals(2, this.press(a, R.id.prev));
    }
}
