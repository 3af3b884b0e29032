/*
 * Robolectric tests of the soundboard screen. Each test starts the app through Device, taps rows,
 * presses buttons and menu items, then runs Device so intents reach SoundboardService and its
 * broadcasts return to the screen. Assertions read the service's shadow MediaPlayer state and data
 * source, the list rows after a layout pass, toasts, saved preferences and broadcasts. Asset data
 * sources are named by their package offset, so assertPlaying can tell which file plays.
 */
package com.dalvotro.warguns2;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Play, the controls and the repeat mode, driven as a user does on the started screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Asset folder of the playlist; assertPlaying opens files under it to learn their offsets.
     */
    private static final String FOLDER = "Audio112334/playlist_564338_527763_112334";
    private Device device;
    private ActivityController<? extends Activity> controller;
    private Audio112334 a;
    private ListView list;

    @Before
    public void nameAssetSources() {
        // An asset's data source is named by its offset in the package, so a test can tell which sound plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void resetSources() {
        // Resets the transform, so other test classes see Robolectric's default naming.
        DataSource.reset();
    }

    private void start() throws Exception {
        this.device = new Device();
        this.controller = this.device.start();
        this.a = (Audio112334) this.controller.get();
        this.list = (ListView) this.a.findViewById(android.R.id.list);
    }

    private SoundboardService service() {
        return this.device.service(SoundboardService.class);
    }

    private void tap(final int row) {
        // getView builds a fresh row for the click; both position and id are the row index.
        this.list.performItemClick(this.list.getAdapter().getView(row, null, this.list), row, row);
        // Running the device delivers the intents the tap started and the broadcasts sent back.
        this.device.run();
    }

    private void click(final int id) {
        // performClick returns false when the view has no click listener, which fails the
        // assertion.
        assertTrue(this.a.findViewById(id).performClick());
        this.device.run();
    }

    private void menu(final int id) {
        assertTrue(shadowOf(this.a).clickMenuItem(id));
        this.device.run();
    }

    private void endTrack() {
        // Acts as the player reaching its end, the point where the repeat mode decides the next
        // track.
        shadowOf(this.service().player).invokeCompletionListener();
        this.device.run();
    }

    /** The rows' texts as the list draws them after a layout pass. */
    private List<String> rows() {
        final View decor = this.a.getWindow().getDecorView();
        // Without measure and layout the ListView has no child views; 480 by 800 pixels fits all
        // four rows.
        decor.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        decor.layout(0, 0, 480, 800);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < this.list.getChildCount(); i++) {
            rows.add(((TextView) this.list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private void assertPlaying(final String file) throws IOException {
        final MediaPlayer player = this.service().player;
        assertNotNull(player);
        assertEquals(State.STARTED, shadowOf(player).getState());
        try (AssetFileDescriptor fd = this.a.getAssets().openFd(FOLDER + "/" + file)) {
            // The expected source is rebuilt from the asset's start offset through the transform
            // set in nameAssetSources.
            assertEquals(DataSource.toDataSource("asset@" + fd.getStartOffset()), shadowOf(player).getDataSource());
        }
    }

    private void assertStopped() {
        // Stopped means the service has dropped its player, not only paused it.
        assertNull(this.service().player);
        assertTrue(this.service().isStopped());
    }

    @Test
    public void tapPlaysTheSoundMarksItsRowAndAnotherTapSwitches() throws Exception {
        this.start();
        this.tap(0);
        this.assertPlaying("rifle.wav");
        // The playing row is prefixed with a play triangle and a space; the others keep their
        // plain titles.
        assertEquals(List.of("\u25B6 Rifle", "Pistol", "Shotgun", "Cannon"), this.rows());
        final MediaPlayer first = this.service().player;
        this.tap(2);
        this.assertPlaying("shotgun.wav");
        // Switching releases the first player, whose shadow state becomes END.
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(List.of("Rifle", "Pistol", "\u25B6 Shotgun", "Cannon"), this.rows());
    }

    @Test
    public void buttonsStopMenuAndLeavingTheScreen() throws Exception {
        this.start();
        this.tap(1);
        final MediaPlayer player = this.service().player;
        // Advancing the main looper clock by 1.5 s lets the shadow player's position reach 1500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        this.click(R.id.pause);
        assertEquals(State.PAUSED, shadowOf(player).getState());
        // The pause's POSITION_CHANGED broadcast shows where the player stopped.
        assertTrue(player.getCurrentPosition() >= 1500);
        assertEquals(player.getCurrentPosition(), ((SeekBar) this.a.findViewById(R.id.seek_bar)).getProgress());
        // 1500 ms or a little more shows as 0:01, so the clock shows whole seconds without
        // rounding up.
        assertEquals("0:01", ((TextView) this.a.findViewById(R.id.time_current)).getText().toString());
        assertEquals("", ((TextView) this.a.findViewById(R.id.track_title)).getText().toString());
        this.click(R.id.play);
        // Play after pause resumes the same player instead of preparing a new one.
        assertSame(player, this.service().player);
        this.assertPlaying("pistol.wav");
        this.click(R.id.next);
        this.assertPlaying("shotgun.wav");
        this.click(R.id.prev);
        this.assertPlaying("pistol.wav");
        this.click(R.id.stop);
        this.assertStopped();
        // After a stop, play starts the last chosen row again, here pistol.
        this.click(R.id.play);
        this.assertPlaying("pistol.wav");
        this.menu(R.id.stop);
        this.assertStopped();
        this.tap(0);
        // Pausing, leaving by the user and destroying the screen each stop playback, each tried
        // from a fresh tap.
        this.controller.pause();
        this.device.run();
        this.assertStopped();
        this.controller.resume();
        this.tap(0);
        this.controller.userLeaving();
        this.device.run();
        this.assertStopped();
        this.tap(0);
        this.controller.destroy();
        this.device.run();
        this.assertStopped();
    }

    @Test
    public void repeatBoxAndMenuSetTheSavedModeAndTheServiceFollowsItAtATracksEnd() throws Exception {
        this.start();
        final SharedPreferences prefs = this.a.getSharedPreferences("com.dalvotro.warguns2.SoundBoardActivity", 0);
        final int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        final RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
        // Each press moves one step through ONE_TRACK, ALL_TRACKS and OFF from the starting mode,
        // shows that mode's toast and saves its name under REPEAT_MODE.
        for (int i = 0; i < 3; i++) {
            this.click(R.id.indicator_repeat_box);
            assertEquals(this.a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        this.menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The options menu is built and prepared by hand, so its check marks can be read from the
        // saved mode.
        final MenuBuilder options = new MenuBuilder(this.a);
        this.a.onCreateOptionsMenu(options);
        this.a.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());

        this.tap(2);
        // With ONE_TRACK, the end of shotgun plays shotgun again.
        this.endTrack();
        this.assertPlaying("shotgun.wav");
        this.menu(R.id.repeat_mode_all);
        this.endTrack();
        this.assertPlaying("cannon.wav");
        // With ALL_TRACKS, the end of cannon, the last of four rows, wraps to rifle at the top.
        this.endTrack();
        this.assertPlaying("rifle.wav");
        this.menu(R.id.repeat_mode_off);
        // With OFF, the end of a track stops playback instead of moving on.
        this.endTrack();
        this.assertStopped();
    }

    @Test
    public void missingAssetEndsInTheErrorBroadcastShownInTheTrackTitle() throws Exception {
        // A saved playlist whose second item names an asset file that is not in the package; it is
        // written before start so the screen loads it.
        final String json = "{path:'" + FOLDER + "',ownerClassName:'com.dalvotro.warguns2.Audio112334',sortOrder:MANUAL,"
                + "shuffleMode:SEQUENTIAL,repeatMode:OFF,currentIndex:-1,items:["
                + "{uri:'rifle.wav',title:Rifle,description:'',trackType:ASSET},"
                + "{uri:'ghost.wav',title:Ghost,description:'',trackType:ASSET}]}";
        final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio112334_playlist.json");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        this.start();
        this.tap(0);
        final MediaPlayer rifle = this.service().player;
        // Tapping the missing asset releases the rifle player and leaves the service stopped.
        this.tap(1);
        this.assertStopped();
        assertEquals(State.END, shadowOf(rifle).getState());
        Intent error = null;
        // Broadcasts accumulate over the test, so the last ERROR broadcast is kept.
        for (final Intent sent : shadowOf(this.device.app).getBroadcastIntents()) {
            if ("com.dalvotro.warguns2.broadcast.ERROR".equals(sent.getAction())) {
                error = sent;
            }
        }
        assertNotNull(error);
        final String message = error.getStringExtra("com.dalvotro.warguns2.extra.ERROR_MESSAGE");
        // The message is unable_to_play formatted with the item's title, and the screen copies it
        // into the track title.
        assertEquals(this.a.getString(R.string.unable_to_play, "Ghost"), message);
        assertEquals(message, ((TextView) this.a.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void playWithNoRowStartsTheFirstAndPrevNextWithoutTheServicesPlaylistOnlyMoveTheMark() throws Exception {
        this.start();
        // Play with no row chosen starts row 0.
        this.click(R.id.play);
        this.assertPlaying("rifle.wav");
        assertEquals("\u25B6 Rifle", this.rows().get(0));
        this.click(R.id.stop);
        // Without the service's playlist, next and prev only move the mark and never start a
        // player.
        this.service().setPlaylist(null);
        this.click(R.id.next);
        assertEquals(List.of("Rifle", "\u25B6 Pistol", "Shotgun", "Cannon"), this.rows());
        this.click(R.id.prev);
        // The second prev from Rifle stays on row 0 instead of wrapping to Cannon.
        this.click(R.id.prev);
        assertEquals(List.of("\u25B6 Rifle", "Pistol", "Shotgun", "Cannon"), this.rows());
        this.assertStopped();
    }
}
