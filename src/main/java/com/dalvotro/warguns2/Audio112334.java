/*
 * An activity that lists one playlist of audio tracks and drives playback through a bound audio
 * service, with downloads handled by a bound cache service. onCreate builds the playlist directly
 * or has the playlist manager service load or expand it from a JSON file and resource arrays. The
 * results return as broadcasts to receivers that write into this class's package-visible fields.
 * onStart binds both services and registers three receivers, and onStop undoes each of these
 * steps, so these fields are valid only between the two. Every playback command is a startService
 * intent whose action comes from the bound service's getters. Track details are fetched for dialog
 * 3, stored by setTrackInfo and shown in dialog 2.
 */
package com.dalvotro.warguns2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio112334 extends SherlockListActivity implements View.OnClickListener {
    private static boolean debug = true;
    static final boolean LOOP_PLAYLIST = false;
    /**
     * -1 means not yet read. onCreate fills it once from UiHelper, and it then feeds the action
     * bar and the app name used in share text.
     */
    int themeMode = -1;
    private static ThemeSelector themeSelector = new ThemeSelector();
    private Audio112334$AudioServiceReceiver audioServiceReceiver;
    private Audio112334$SetRingtoneReceiver setRingtoneReceiver;
    private Audio112334$PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the manager loads and expands the playlist instead of this class building it. It
     * survives a restore, and onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * is saved across restores.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh item exists. onCreateOptionsMenu honours
     * it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the menu is created, and also null when the refresh item was removed. The spinner
     * methods check for that.
     */
    private MenuItem refreshMenuItem;
    boolean blinkVisible = false;
    private Toast statusToast = null;
    private final Handler mainHandler = new Handler();
    AudioService audioService;
    /**
     * Cleared only in onStop, right after both services are unbound.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean autoPlayFlag;
    Playlist playlist;
    /**
     * Set by onRetainNonConfigurationInstance during a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running. onPause clears it again.
     */
    private boolean serviceRetained;
    /**
     * The display rotation at creation. onPause stops playback only when the rotation still equals
     * it.
     */
    private int lastRotation = -1;
    private AsyncTask expandTask;
    AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection = new PlaylistServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    private RepeatingTimer blinkTimer = new RepeatingTimer(new BlinkTask(this));
    Runnable progressUpdater = new ProgressUpdater(this);
    /**
     * The last text given to setTrackTitle. It is saved with the instance state and shown again by
     * onCreate.
     */
    private String statusText;
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and read back in
     * onCreate.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields below are filled by setTrackInfo, shown by onPrepareDialog for dialog
     * 2, and saved and restored under matching keys.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * List scroll state, carried from onRestoreInstanceState to onResume and applied once there.
     */
    private Parcelable listState;
    /**
     * The item whose details dialog 3 is fetching. It is saved as GettingTrackInfo, and
     * postTrackInfo or a failed asset open clears it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. onDestroy cancels it, and postTrackInfo clears it.
     */
    MetadataCallback currentTask;
    /**
     * A stream URI checked by isDifferentFromLastHtml. When the pending item's URI equals it,
     * dialog 3 skips the stream query.
     */
    volatile String lastBad7Html;
    /**
     * Consumed by scrollToPendingTrack. onCreate resets it to false.
     */
    boolean pendingScrollToTrack;
    /**
     * Added to list positions to get playlist indices. It is private and not assigned in this
     * class, so it keeps 0 and positions equal indices.
     */
    private int listOffset;
    AsyncTask listTask;
    /**
     * The cached track_title view. onStop and playTrackAt drop it so setTrackTitle looks it up
     * again.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;

    /**
     * Builds share text from the title plus artist, album and year in parentheses, joined by
     * commas, with empty parts skipped. A shareable URI is appended after a space. For title
     * "Song", no artist, album "Best" and year "1999", the text is "Song (Best, 1999)". An item
     * without a title uses its URI alone. A null item, or a URI that is also empty, gives ""
     * before formatting.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URI is added here only for titled items. The untitled branch already uses
                // the URI as the whole text.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            }
            else {
                final String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // Every branch, including a null item, passes through the listening_to format string.
        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        AdFlowController.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 with no playlist. It uses PLAYER_TYPE 1, the value onStart binds
            // with.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.notifyPlaylistChanged();
                    // The intent targets the bound service's concrete class with the play action
                    // that service reports.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int extra;
                    if (this.playlist != null) {
                        extra = this.playlist.getCurrentIndex();
                    }
                    else {
                        extra = 0;
                    }
                    intent.putExtra("com.dalvotro.warguns2.extra.TRACK_INDEX", extra);
                    intent.putExtra("com.dalvotro.warguns2.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist.
                // Otherwise only the playlist's cursor moves and the list redraws, with nothing
                // played.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(TrackChangeReason.MANUAL);
                    final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the toast
                // names the new mode.
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the adapter position set in onCreateContextMenu; listOffset turns it back
     * into a playlist index. Groups 1, 2 and 3 set a ringtone, notification or alarm sound, and
     * group 4 shares. Groups 6 and 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        boolean handled;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            // Example: with listOffset 0, the third row's item id 2 becomes playlist index 2.
            final int position = this.listOffset + itemId;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        // getRingtoneTypeName accepts only these three types and throws on any
                        // other value.
                        this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(position);
                            if (selected != null) {
                                final String nowPlayingText = this.buildNowPlayingText(selected);
                                // When the built text is empty, the app name fills the
                                // listening_to format instead.
                                final String shareText = nowPlayingText.length() == 0
                                        ? this.getString(R.string.listening_to, UiHelper.getAppName(this, this.themeMode)) : nowPlayingText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            selected.getTrackType().isLiveStream();
                            // Dialog 3 is the progress dialog. Its onPrepareDialog starts the
                            // fetch for this pending item.
                            this.pendingItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(position);
                        // Only downloadable items that are not live streams are fetched. With the
                        // cache service bound, the download starts directly. Otherwise a DOWNLOAD
                        // intent starts that service, with AUTOPLAY true for group 11 and false
                        // for group 12.
                        if (selected != null && selected.isDownloadable() && !selected.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selected.getUri(), false, true);
                                // The break leaves the switch and skips the intent fallback, and
                                // the item still counts as handled.
                                break;
                            }
                            final Intent intent = new Intent("com.dalvotro.warguns2.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvotro.warguns2.extra.FROM_URI", selected.getUri());
                            intent.putExtra("com.dalvotro.warguns2.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selected.getUri(), false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.dalvotro.warguns2.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvotro.warguns2.extra.FROM_URI", selected.getUri());
                            intent.putExtra("com.dalvotro.warguns2.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Unlike a download or a delete, it
                    // has no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            this.audioCacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the selected track.
                    this.playTrackAt(position);
                    break;
                case 15:
                    this.playTrackAt(position);
                    break;
                case 16:
                    // Pause (16) and stop (17) act only on the current track of the playlist the
                    // service holds, and they switch autoplay off before sending the command.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.notifyPlaylistChanged();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.notifyPlaylistChanged();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Group 18 resets the item's saved progress to 0. For the service's
                        // current track it also releases that track. Without a cache service, only
                        // the current track is affected.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.notifyPlaylistChanged();
                            this.audioService.setAutoPlay(false);
                            this.audioService.releaseCurrentTrack();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        // The list redraws only when one of the branches changed something.
                        if (changed) {
                            final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            if (this.audioCacheService != null) {
                                // With the cache service bound, the item is deleted directly.
                                // Otherwise a DELETE intent starts that service with the item's
                                // URI.
                                this.audioCacheService.deleteItem(selected.getUri());
                                break;
                            }
                            final Intent intent = new Intent("com.dalvotro.warguns2.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvotro.warguns2.extra.FROM_URI", selected.getUri());
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result as it stands and skip the
                    // handled flag below.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The theme mode is read once. A later onCreate on the same object keeps it.
        if (this.themeMode == -1) {
            this.themeMode = UiHelper.getThemeMode(this);
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            UiHelper.setupActionBar(supportActionBar, false, Audio112334.themeSelector.select(this, "classic"));
            UiHelper.applyActionBarTheme(this, supportActionBar, this.themeMode);
        }
        final ListView listView = this.getListView();
        // A long press on a row opens the menu that onCreateContextMenu builds.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.setImage(this.backgroundImage, this.getResources(), R.drawable.audio112334_background_image);
        }
        boolean restoringTrackInfo;
        // Restores the dialog, status and refresh-action state written by onSaveInstanceState,
        // using the same keys.
        if (savedInstanceState != null) {
            final boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as track info being shown, and that forces max age 0 for a
            // fresh load below.
            restoringTrackInfo = this.pendingItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        this.pendingScrollToTrack = false;
        // While the manager is already working, no new load starts, and its broadcast will deliver
        // the playlist. On a fresh start the expandable flag is recomputed, and an expansion in
        // progress brings the spinner back.
        if (Audio112334_PlaylistManager.isWorking(this)) {
            if (savedInstanceState == null) {
                final boolean expandable = Playlist.isExpandable(this);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio112334_PlaylistManager.isExpanding(this)) {
                this.showProgressAction();
            }
        }
        else {
            // Otherwise an expandable playlist is loaded through the manager from its JSON file,
            // and any other playlist is built here from its asset path and bound at once.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A day old at most. While track info is shown or being fetched, 0 is passed as
                // the max age instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // Built synchronously with the stored repeat mode and the shuffle mode
                // getShuffleMode returns, and tagged with this class's name as its owner.
                this.playlist = new PlaylistBuilder(this).setPath("Audio112334/playlist_564338_527763_112334").setActivity(this).setSortOrder(SortOrder.MANUAL).setShuffleMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
                this.bindListAdapter(listView);
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdFlowController.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        AppStartup.onCreate(this);
        // Kept so that onPause can compare the rotation and leave playback running across a
        // rotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        // The cast holds because the ListView is the only view registered for context menus here.
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        final int position = adapterContextMenuInfo.position + this.listOffset;
        if (this.playlist != null && this.playlist.hasItem(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasCellularPhone()) {
                menu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share provider gets its intent only here, so it reflects what was playing
                // when the menu was created.
                final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(this.createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when the refresh action is wanted. A spinner requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showProgressAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AdFlowController.onDestroy(this);
        super.onDestroy();
        // Playback stops when the activity goes away for good, but not during a configuration
        // change.
        if (this.audioService != null && !this.serviceRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        // Cancels an unfinished metadata fetch so its callback has no pending item to report on.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // Drops both drawables of the background image so the image view no longer holds them
        // after destroy.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // A tap plays the row's track. Because listOffset stays 0, the index equals the row
        // position.
        final int index = this.listOffset + position;
        if (index >= 0) {
            this.playTrackAt(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so bindListAdapter can restore
                // it when the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one, false lets UiHelper and the
                // superclass try the item.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled above go to UiHelper first and then to the superclass.
        return handled || UiHelper.handleMenuItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        AdFlowController.onPause(this);
        super.onPause();
        // Playing audio stops when the screen pauses with the rotation unchanged. After a rotation
        // the recreated activity keeps it running.
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                if (this.lastRotation == defaultDisplay.getRotation()) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        // Saved on every pause, so bindListAdapter can return the list to this row later.
        this.saveListPosition();
        this.serviceRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown when its text is non-empty and hidden (GONE) otherwise. Missing
        // views are skipped.
        if (id == 2) {
            // The sections are filled only while showingTrackInfo is set and the dialog's view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted to the scroll view, so it runs after
                            // the current preparation pass rather than during it.
                            scrollView.post(new ScrollRestorer(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the detail fetch for pendingItem. Live streams use StreamInfoTask,
            // assets use MetadataTask on an opened asset descriptor, and other items use
            // UrlMetadataTask. The running task goes into currentTask so onDestroy can cancel it.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.getTrackType().isLiveStream()) {
                    final String uri = pendingItem.getUri();
                    // A stream whose URI equals lastBad7Html, or whose URI is null, is not
                    // queried. It gets the empty stream info straight away.
                    if (this.isDifferentFromLastHtml(uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoTask task = new StreamInfoTask(new StreamInfoCallback(this, pendingItem));
                        this.currentTask = task;
                        task.execute(new String[] { uri });
                    }
                    else {
                        this.postTrackInfo(pendingItem, DialogProvider.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    final TrackMetadataCallback callback = new TrackMetadataCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        final MetadataTask metadataTask = new MetadataTask(callback);
                        this.currentTask = metadataTask;
                        try {
                            final String uri = pendingItem.getUri();
                            final String folder = this.playlist.getFolder();
                            String path;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            }
                            else {
                                path = uri;
                            }
                            metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new TrackInfoErrorRunnable(this, pendingItem));
                            }
                        }
                    }
                    else {
                        final UrlMetadataTask task = new UrlMetadataTask(callback);
                        this.currentTask = task;
                        task.execute(new String[] { pendingItem.getUri() });
                    }
                }
            }
            else if (this.mainHandler != null) {
                // With no pending item, a runnable that reports missing info is posted instead.
                this.mainHandler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // OFF, and any mode without its own case, checks the repeat_mode_off entry.
        int checkedId = R.id.repeat_mode_off;
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable playlist follows the manager's status. EXPANDED
        // expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdFlowController.onRestart();
            final PlaylistStatus status = Audio112334_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Held until onResume applies it to the list view.
        this.listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the user's own scroll.
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        AdFlowController.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This is called only for configuration changes, so the flag tells onDestroy and
        // onUserLeaveHint to leave playback running.
        this.serviceRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The same list state is kept in the field and in the bundle.
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        // Written only while a fetch is pending. On restore, onCreate treats its presence as track
        // info being shown.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's current scroll is stored only while the track-info dialog is showing.
        // Otherwise the earlier trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdFlowController.onStart(this);
        // onStop clears the seek bar, so each start looks it up again.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seek_bar);
        }
        UiHelper.refreshActionBar(this.getSupportActionBar(), this.themeMode);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind before the connection callback sets serviceBound.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The audio service is bound as SoundboardService with a START action and PLAYER_TYPE
            // 1, and the cache service is bound in the same step.
            final Intent intent = new Intent("com.dalvotro.warguns2.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dalvotro.warguns2.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered and nulled in onStop, so the
        // null checks stop a second registration.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvotro.warguns2.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvotro.warguns2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvotro.warguns2.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvotro.warguns2.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvotro.warguns2.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio112334$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvotro.warguns2.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvotro.warguns2.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio112334$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvotro.warguns2.Audio112334.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio112334$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving one.
        if (this.playlistExpandable && !Audio112334_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.expandTask != null) {
            this.expandTask.cancel(true);
            this.expandTask = null;
        }
        // Both services are unbound together, matching the paired bind in onStart, and the flags
        // are reset so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped here. onStart and setTrackTitle look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner and any parked spinner request end with the stop.
        this.hideProgressAction();
        AdFlowController.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app stops playing audio unless a configuration change is in progress.
        if (this.audioService != null && !this.serviceRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    /**
     * Needs external storage in the "mounted" state. Live streams are refused for every type, and
     * a ringtone is refused without a phone radio. The service receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // A position outside the playlist counts as no item and gets the could-not-get
                // toast.
                if (this.playlist.hasItem(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvotro.warguns2.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvotro.warguns2.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.dalvotro.warguns2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load Audio112334_playlist.json and passes maxAgeMillis as
     * MAX_AGE_MILLISECS. The receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * that follows.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvotro.warguns2.Audio112334.PlaylistManager.action.LOAD", null, this, Audio112334_PlaylistManager.class);
        intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.FILENAME", "Audio112334_playlist.json");
        intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist. It
     * then restores the row and offset saved by saveListPosition (0 and 0 when none are stored)
     * and runs scrollToPendingTrack. A null list view changes nothing.
     */
    void bindListAdapter(final ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                final int listTop = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }
            this.scrollToPendingTrack();
        }
    }

    /**
     * When the flag is set, a playlist exists and the service is bound, this starts track 0 if the
     * service is stopped, or paused on another playlist. After that check the flag is cleared,
     * whether or not anything played.
     */
    void scrollToPendingTrack() {
        if (this.pendingScrollToTrack && this.playlist != null && this.audioService != null) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(0);
            }
            this.pendingScrollToTrack = false;
        }
    }

    void resetPendingScroll() {
        this.pendingScrollToTrack = false;
    }

    /**
     * Looks up time_current once and caches it in timeCurrentView, the field that the service
     * receiver also writes through.
     */
    void updateTimeDisplayTo(final String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Resets the time text to 0:00 and shows the time and seek bar views.
     */
    void showTrackPositionItems() {
        this.updateTimeDisplayTo("0:00");
        this.timeCurrentView.setVisibility(View.VISIBLE);
        if (this.seekBar != null) {
            this.seekBar.setVisibility(View.VISIBLE);
        }
    }

    // The seek bar spans the track, and ProgressUpdater keeps it and the time display current.
    void startProgressUpdates(final int duration) {
        if (this.seekBar != null) {
            this.seekBar.setMax(duration);
        }
        // The updater is posted to the main thread's handler, so its first run comes after this
        // call returns.
        this.mainHandler.post(this.progressUpdater);
    }

    // Hands a freshly loaded playlist to the service, carrying over the service's current track.
    void syncServicePlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist differs from the activity's, it must still be the
                // same playlist as the loaded one, or nothing is handed over. The index is kept
                // while it still points at the service's current item. Otherwise that item is
                // searched for in the loaded list, first as an item and then by URI. For example,
                // a track moved from index 3 to 5 is found at 5.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index as it was.
                    if (loaded.hasItem(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback position carries over whenever the service had a playlist, matched
                // or not.
                loaded.setPlaybackPosition(this.audioService.getPlaybackPosition());
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Ends a detail fetch by clearing currentTask and pendingItem, then posts an AudioItemLoader
     * with the item and its info to the main thread.
     */
    void postTrackInfo(final AudioItem pendingItem, final DialogProvider dialogProvider) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new AudioItemLoader(this, pendingItem, dialogProvider));
        }
    }

    /**
     * Fills the fields shown by dialog 2. Artist, album and year are always emptied, so those
     * sections are hidden, and the description comes from the item.
     */
    void setTrackInfo(final AudioItem item, final DialogProvider streamInfo) {
        // The shared empty instance, compared by identity, counts as having no stream info.
        if (streamInfo != null && streamInfo != DialogProvider.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // A stream song title goes after the item title, separated by a blank line.
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.getTitle();
            }
            // One line each for online or offline (a non-zero status means online), current and
            // unique listeners, peak, max and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(streamInfo.getStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    streamInfo.getPeakListeners())).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    streamInfo.getMaxListeners())).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, streamInfo.getBitrate()))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Applies the mode to the service and the playlist, stores it, and shows message when it is
     * non-empty. The options menu passes null, so it shows no toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        // Stored as the enum name in the shared "com.dalvotro.warguns2.SoundBoardActivity"
        // preferences, which getRepeatMode reads.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalvotro.warguns2.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, and later calls only change its text before showing
            // it.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path that
     * service gives for it.
     */
    boolean isCached(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    boolean isDifferentFromLastHtml(final String uri) {
        // A null URI counts as not different, so dialog 3 posts empty info for it.
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * The playlist cursor moves even when nothing can play. Playback starts only if the adapter
     * has an item at index and the service is bound. The service then gets this playlist with
     * autoplay off and a play intent for index.
     */
    void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        if (this.getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.notifyPlaylistChanged();
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvotro.warguns2.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            this.trackTitleView = null;
            // With the binding not yet up, the same play intent is used to bind.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is also stored as statusText, so it survives a restore and onCreate shows it again.
     */
    void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Names the sound type for the refusal toasts in setAsRingtone.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only the ringtone, notification and alarm types have names.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds the playlist for the asset path with the current modes and hands it to the manager's
     * static slot. It then starts EXPAND with the four resource arrays and the JSON file name,
     * asks for a save afterwards, and shows the spinner until the receiver clears it. If the
     * builder returns null, a toast appears and the current playlist is bound again.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.dalvotro.warguns2.Audio112334.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio112334_PlaylistManager.class);
        final Playlist expanded = new PlaylistBuilder(this).setPath("Audio112334/playlist_564338_527763_112334").setSortOrder(SortOrder.MANUAL).setShuffleMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
        if (expanded != null) {
            Audio112334_PlaylistManager.setPlaylist(expanded);
            intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112334_track_files);
            intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112334_track_titles);
            intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112334_track_descriptions);
            intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112334_track_types);
            intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.FILENAME", "Audio112334_playlist.json");
            intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showProgressAction();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.bindListAdapter(this.getListView());
        }
    }

    /**
     * Reads the stored enum name, which defaults to OFF when none is stored. valueOf throws for a
     * name that is not a constant. The playlist and service fallbacks run only when the
     * preferences object is null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalvotro.warguns2.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final ShuffleMode getShuffleMode() {
        // Yields SEQUENTIAL, the mode that every playlist built and loaded here receives.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.getShuffleMode();
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its top offset in the activity's private preferences, for
     * bindListAdapter's setSelectionFromTop. A first row 12 scrolled 30 px up stores 12 and -30.
     * With no rows shown, the offset is 0.
     */
    private void saveListPosition() {
        final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        final View child = this.getListView().getChildAt(0);
        int top;
        if (child == null) {
            top = 0;
        }
        else {
            top = child.getTop();
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                edit.putInt("listTop", top);
                edit.commit();
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this activity. It gates the
     * service receiver and the previous and next buttons.
     */
    final boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Decides whether the ringtone entry is offered and whether setAsRingtone allows a ringtone.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing manager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * While the service is active, the text is its now-playing text in the listening_to format,
     * skipped when empty or equal to no_track, plus the current item's URI if that URI is
     * shareable. Otherwise the playlist's current item is used. When neither gives text, the app
     * name fills the format.
     */
    private Intent createShareIntent() {
        String text = "";
        if (this.audioService != null && this.audioService.isActive()) {
            final String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, nowPlaying);
            }
            final AudioItem current = this.audioService.getCurrentItem();
            if (current != null && current.hasShareableUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + current.getUri();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        final String shareText = text.length() == 0
                ? this.getString(R.string.listening_to, UiHelper.getAppName(this, this.themeMode)) : text;
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * If the refresh item does not exist yet, the request waits in startProgressWhenReady.
     * onCreateOptionsMenu and onSaveInstanceState carry it forward.
     */
    private void showProgressAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any waiting request, so a later menu creation does not show the spinner.
     */
    final void hideProgressAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through its static setter rather than the intent. The
     * manager writes it to Audio112334_playlist.json.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.dalvotro.warguns2.Audio112334.PlaylistManager.action.SAVE", null, this, Audio112334_PlaylistManager.class);
        intent.putExtra("com.dalvotro.warguns2.PlaylistManager.extra.FILENAME", "Audio112334_playlist.json");
        Audio112334_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }
}
