/*
 * Plays one track at a time and follows a Playlist's cursor. Started intents go through
 * onStartCommand to play, pause, resume, releaseCurrentTrack or a cursor move, and onCompletion
 * picks what follows a track from the repeat mode, autoPlay and looping. Within this class
 * playItem creates every MediaPlayer, and PLAYING is only set after a successful start or on
 * resume from PAUSED, so PLAYING and PAUSED go with a non-null player. Every state change passes
 * through setState, which broadcasts the new state and the position.
 */
package com.dalvotro.warguns2;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist it is given with a MediaPlayer. Clients bind it (LocalBinder)
 * and send it the play / pause / stop / previous / next actions as started intents. Every change
 * is broadcast (category DEFAULT) as com.dalvotro.warguns2.broadcast.STATE_CHANGED,
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED or ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY_IF_PAUSED = "com.dalvotro.warguns2.audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = "com.dalvotro.warguns2.extra.TRACK_INDEX";
    static final String EXTRA_AUDIO_ITEM = "com.dalvotro.warguns2.extra.AUDIO_ITEM";
    static final String EXTRA_PLAYER_TYPE = "com.dalvotro.warguns2.extra.PLAYER_TYPE";
    private static final String BROADCAST = "com.dalvotro.warguns2.broadcast.";

    private enum State { STOPPED, PLAYING, PAUSED }

    /**
     * The player of the loaded track; null while nothing is loaded.
     */
    MediaPlayer player;
    private State state = State.STOPPED;
    private Playlist playlist;
    /**
     * The item the player holds; null while nothing is loaded.
     */
    private AudioItem currentItem;
    /**
     * With repeat OFF, a track's end goes on to the next only while this is set.
     */
    private boolean autoPlay;
    /**
     * With auto-play, the end of the last track starts the playlist again from its first item.
     */
    private boolean looping;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The player type a client last passed; it goes back out with STATE_CHANGED.
     */
    private int playerType;

    String getPlayAction() {
        return "com.dalvotro.warguns2.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.dalvotro.warguns2.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.dalvotro.warguns2.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.dalvotro.warguns2.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.dalvotro.warguns2.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A binding intent without the extra keeps the player type already held.
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.getAction() != null) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            final String action = intent.getAction();
            if (action.equals(this.getPlayAction())) {
                // Without a track index the -1 default makes play resume the paused track or start
                // the current item.
                this.play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
            else if (action.equals(this.getPauseAction())) {
                this.pause();
            }
            else if (action.equals(this.getStopAction())) {
                this.releaseCurrentTrack();
            }
            else if (action.equals(this.getPreviousAction()) || action.equals(this.getNextAction())) {
                if (this.playlist != null) {
                    // Taken before the move, so the outcome depends on the state the track was in
                    // when the action arrived.
                    final boolean wasPlaying = this.isPlaying();
                    // When the playlist reports that it could not move, the action does nothing
                    // and sends no broadcast.
                    final boolean moved = action.equals(this.getNextAction())
                            ? this.playlist.moveToNext(TrackChangeReason.MANUAL) : this.playlist.moveToPrevious();
                    if (moved) {
                        // A paused track is dropped, so the next PLAY starts the new current item.
                        if (wasPlaying) {
                            this.playItem(this.playlist.getCurrentItem());
                        }
                        else {
                            this.releaseCurrentTrack();
                        }
                    }
                }
            }
            else if (action.equals(ACTION_PLAY_IF_PAUSED)) {
                final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // Resumes only when the paused track is the one the intent names, by type and uri;
                // a different item or a stopped service is left alone.
                if (this.isPaused() && AudioItem.isSameTrack(item, this.currentItem)) {
                    this.resume();
                }
            }
        }
        // START_NOT_STICKY: a killed service is not restarted on its own with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        super.onDestroy();
    }

    /**
     * A track's end: ONE_TRACK plays it again, ALL_TRACKS goes on and wraps, OFF goes on only
     * with auto-play and stops after the last.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        final RepeatMode repeatMode = this.getRepeatMode();
        // ONE_TRACK is tested first, so it replays the track even with auto-play on, and it needs
        // no playlist.
        if (repeatMode == RepeatMode.ONE_TRACK) {
            this.playItem(this.currentItem);
        }
        else if (this.playlist != null && (repeatMode == RepeatMode.ALL_TRACKS || this.autoPlay)) {
            if (this.playlist.moveToNext(TrackChangeReason.COMPLETED)) {
                this.playItem(this.playlist.getCurrentItem());
            }
            else if (this.looping && this.playlist.hasItem(0)) {
                this.playlist.setCurrentIndex(0);
                this.playItem(this.playlist.getCurrentItem());
            }
            else {
                this.releaseCurrentTrack();
            }
        }
        else {
            this.releaseCurrentTrack();
        }
    }

    /**
     * Plays the item at index, or with index -1 resumes the paused track or starts the current
     * item (the first one when the playlist has no cursor). The same track paused is resumed, and
     * the same track playing goes on.
     */
    private void play(final int index) {
        if (this.playlist == null) {
            return;
        }
        if (index >= 0) {
            final AudioItem item = this.playlist.getItem(index);
            if (item == null) {
                return;
            }
            // The cursor moves to index before the same-track test, so it follows the request even
            // when the track only resumes or keeps playing.
            this.playlist.setCurrentIndex(index);
            // resume acts only when paused, so picking the track that is already playing leaves it
            // running with no restart and no broadcast.
            if (this.isActive() && AudioItem.isSameTrack(item, this.currentItem)) {
                this.resume();
            }
            else {
                this.playItem(item);
            }
        }
        else if (this.isPaused()) {
            this.resume();
        }
        else if (this.isStopped()) {
            // A playlist whose cursor is -1 starts from its first item; an empty one plays
            // nothing.
            if (this.playlist.getCurrentIndex() == -1 && this.playlist.hasItem(0)) {
                this.playlist.setCurrentIndex(0);
            }
            if (this.playlist.getCurrentItem() != null) {
                this.playItem(this.playlist.getCurrentItem());
            }
        }
    }

    private void playItem(final AudioItem item) {
        // The old player is released first so at most one MediaPlayer is held.
        this.releasePlayer();
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnCompletionListener(this);
        try {
            if (item.isAsset()) {
                // Assets live under the playlist's folder: folder "music" and uri "one.mp3" open
                // "music/one.mp3". The offset and length let the player read just this entry from
                // the package.
                final AssetFileDescriptor fd = this.getAssets().openFd(this.playlist.getFolder() + "/" + item.getUri());
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // The descriptor may be closed once setDataSource has returned; the finally
                    // closes it when that call fails too.
                    fd.close();
                }
            }
            else {
                this.player.setDataSource(item.getUri());
            }
            // prepare is synchronous, so start only runs once the source is ready; any of the
            // caught errors leaves the service STOPPED and sends an ERROR broadcast.
            this.player.prepare();
            this.player.start();
        }
        catch (final IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            this.releaseCurrentTrack();
            final String title = item.getTitle();
            final Intent intent = new Intent(BROADCAST + "ERROR");
            // The message names the track by its title, or by the exception's message when the
            // title is null or empty.
            intent.putExtra("com.dalvotro.warguns2.extra.ERROR_MESSAGE", this.getString(R.string.unable_to_play,
                    title != null && title.length() > 0 ? title : e.getMessage()));
            this.sendAppBroadcast(intent);
            return;
        }
        // Listeners get the track and now-playing changes before STATE_CHANGED reports PLAYING.
        this.sendAppBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        this.sendAppBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        this.setState(State.PLAYING);
    }

    private void pause() {
        // Pausing a paused or stopped service does nothing and sends no broadcast.
        if (this.isPlaying()) {
            this.player.pause();
            this.setState(State.PAUSED);
        }
    }

    private void resume() {
        if (this.isPaused()) {
            this.player.start();
            this.setState(State.PLAYING);
        }
    }

    /**
     * Stops and releases the loaded track.
     */
    void releaseCurrentTrack() {
        // The player is released before setState, so the position broadcast reports 0 for the
        // stopped service.
        this.releasePlayer();
        this.currentItem = null;
        this.setState(State.STOPPED);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(final State newState) {
        this.state = newState;
        // Each change sends two broadcasts: STATE_CHANGED with the state name and player type,
        // then POSITION_CHANGED.
        final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra("com.dalvotro.warguns2.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.sendAppBroadcast(intent);
        final Intent position = new Intent(BROADCAST + "POSITION_CHANGED");
        // getCurrentPosition gives -1 with no player; max turns that into 0.
        position.putExtra("com.dalvotro.warguns2.extra.SEEK_POSITION", Math.max(this.getCurrentPosition(), 0));
        this.sendAppBroadcast(position);
    }

    private void sendAppBroadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(intent);
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Tells listeners that the playlist (and so the current track's row) may have changed.
     */
    void notifyPlaylistChanged() {
        this.sendAppBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setLooping(final boolean looping) {
        this.looping = looping;
    }

    boolean isPlaying() {
        return this.state == State.PLAYING;
    }

    boolean isPaused() {
        return this.state == State.PAUSED;
    }

    boolean isStopped() {
        return this.state == State.STOPPED;
    }

    boolean isActive() {
        return this.state != State.STOPPED;
    }

    AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The loaded track's position in ms; -1 while nothing is loaded.
     */
    int getCurrentPosition() {
        return this.player != null ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The loaded track's position, else the position the playlist carries.
     */
    int getPlaybackPosition() {
        if (this.player != null) {
            return this.player.getCurrentPosition();
        }
        // With neither a player nor a playlist the position is 0.
        return this.playlist != null ? this.playlist.getPlaybackPosition() : 0;
    }

    String getNowPlayingText() {
        if (this.isActive() && this.currentItem != null) {
            final String title = this.currentItem.getTitle();
            // A null or empty title falls back to the uri; a stopped service always shows the
            // no_track text.
            return title != null && title.length() > 0 ? title : this.currentItem.getUri();
        }
        return this.getString(R.string.no_track);
    }

    void setRepeatMode(final RepeatMode repeatMode) {
        // Both copies are set, so getRepeatMode returns this mode with or without a playlist.
        this.repeatMode = repeatMode;
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
    }

    /**
     * The playlist's mode, which the screen restores from its preferences; the service's own
     * without a playlist.
     */
    RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.getRepeatMode() : this.repeatMode;
    }

    ShuffleMode getShuffleMode() {
        return this.shuffleMode;
    }

    /**
     * Takes the repeat and shuffle modes over from the playlist (the defaults without one).
     */
    void resetPlaybackMode() {
        // This is the only place shuffleMode changes, and the modes are only copied from the
        // playlist here, never given to it.
        this.repeatMode = this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
        this.shuffleMode = this.playlist != null ? this.playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }
}
