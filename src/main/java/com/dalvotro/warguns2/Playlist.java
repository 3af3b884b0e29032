/*
 * Keeps one screen's AudioItems in order, plus a cursor and the repeat and shuffle settings. The
 * cursor moves only through setCurrentIndex, moveToNext and moveToPrevious, and the repeat mode
 * decides whether it repeats or wraps at either end. Every lookup goes through hasItem, so a bad
 * index gives null, not an exception. isSamePlaylist and matches compare two playlists by owner,
 * path and item fields rather than by identity.
 */
package com.dalvotro.warguns2;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The ordered sounds of one screen, with a cursor (-1 for none). Asset items are read from the
 * asset folder named by the playlist's path.
 */
public final class Playlist {
    /**
     * Static and false; isDebugEnabled reports it.
     */
    private static boolean debug = false;
    private final String path;
    private final String ownerClassName;
    private final SortOrder sortOrder;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    /**
     * setItems keeps the list it is given as it is, so changes the caller later makes to that list
     * show here.
     */
    private ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; getCurrentItem then gives null, because hasItem rejects -1.
     */
    private int currentIndex = -1;
    /**
     * Only stored and returned here; this class gives it no meaning.
     */
    private int playbackPosition;

    Playlist(final String path, final String ownerClassName, final SortOrder sortOrder,
            final ShuffleMode shuffleMode, final RepeatMode repeatMode) {
        this.path = path;
        this.ownerClassName = ownerClassName;
        this.sortOrder = sortOrder;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
    }

    /**
     * The sounds reach the screen only through the track arrays, so a playlist is expandable when
     * the app has a non-empty file array.
     */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getStringArray(R.array.Audio112334_track_files).length > 0;
    }

    public static boolean isDebugEnabled() {
        return Playlist.debug;
    }

    final String getPath() {
        return this.path;
    }

    final String getOwnerClassName() {
        return this.ownerClassName;
    }

    final SortOrder getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Replaces the items; the manager fills an expanded or loaded playlist with this.
     */
    final void setItems(final ArrayList<AudioItem> items) {
        this.items = items;
    }

    public final int size() {
        return this.items.size();
    }

    public final boolean hasItem(final int index) {
        // Guards every lookup. For example, size 3 accepts 0 to 2 and rejects -1 and 3.
        return index >= 0 && index < this.items.size();
    }

    public final AudioItem getItem(final int index) {
        return this.hasItem(index) ? this.items.get(index) : null;
    }

    public final String getItemUri(final int index) {
        final AudioItem item = this.getItem(index);
        return item != null ? item.getUri() : null;
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }

    public final boolean isCurrentIndex(final int index) {
        // -1 never matches, so with no current item even index -1 is not reported as current.
        return index != -1 && index == this.currentIndex;
    }

    public final AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /**
     * The same item object, not an equal one; indexOfUri finds an item by its URI.
     */
    public final int indexOf(final AudioItem item) {
        return this.items.indexOf(item);
    }

    public final int indexOfUri(final String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item whose
            // URI is null.
            if (TextUtils.equals(this.items.get(i).getUri(), uri)) {
                return i;
            }
        }
        // -1 when no item has the URI, the same "not found" value that indexOf gives.
        return -1;
    }

    /**
     * A finished track repeats under ONE_TRACK; past the last track the cursor wraps only under
     * ALL_TRACKS, otherwise it stays and false is returned.
     */
    public final boolean moveToNext(final TrackChangeReason reason) {
        // An empty list never moves the cursor, whatever the mode.
        if (this.items.isEmpty()) {
            return false;
        }
        // Only a natural end repeats the track; a MANUAL skip under ONE_TRACK still advances. The
        // hasItem check stops a cursor of -1 from "repeating" nothing.
        if (reason == TrackChangeReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && this.hasItem(this.currentIndex)) {
            return true;
        }
        // From -1 this gives 0, so the first call on a fresh playlist selects the first item. With
        // 3 items at index 2: OFF gives false and leaves 2, while ALL_TRACKS gives 0.
        int next = this.currentIndex + 1;
        if (next >= this.items.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        this.currentIndex = next;
        return true;
    }

    /**
     * Before the first track the cursor wraps to the last only under ALL_TRACKS.
     */
    public final boolean moveToPrevious() {
        if (this.items.isEmpty()) {
            return false;
        }
        // From index 0, or from -1 (giving -2), this leaves the list. ALL_TRACKS then jumps to the
        // last item; the other modes return false and leave the cursor alone.
        int previous = this.currentIndex - 1;
        if (previous < 0) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = this.items.size() - 1;
        }
        this.currentIndex = previous;
        return true;
    }

    /**
     * An asset item opens as getFolder() + "/" + its URI.
     */
    public final String getFolder() {
        // Gives the same value as getPath.
        return this.path;
    }

    public final RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    public final void setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public final ShuffleMode getShuffleMode() {
        return this.shuffleMode;
    }

    public final void setShuffleMode(final ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public final int getPlaybackPosition() {
        return this.playbackPosition;
    }

    public final void setPlaybackPosition(final int playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    /**
     * The same list: built for the same owner and path, with the same item URIs in order.
     */
    public final boolean isSamePlaylist(final Playlist other) {
        // Cheap checks come first, and a null other gives false rather than an exception. The
        // equal-size check lets the loop index both lists together.
        if (other == null || !TextUtils.equals(this.ownerClassName, other.ownerClassName)
                || !TextUtils.equals(this.path, other.path) || this.items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!TextUtils.equals(this.items.get(i).getUri(), other.items.get(i).getUri())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list in the same state: equal items (URI, title, description, type) and the same
     * current index.
     */
    public final boolean matches(final Playlist other) {
        // isSamePlaylist has already made the sizes equal, so other.items.get(i) below stays in
        // range.
        if (!this.isSamePlaylist(other) || this.currentIndex != other.currentIndex) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            final AudioItem a = this.items.get(i);
            final AudioItem b = other.items.get(i);
            // Shuffle mode, repeat mode and playback position are not compared, so playlists that
            // differ only in those still match.
            if (!TextUtils.equals(a.getTitle(), b.getTitle()) || !TextUtils.equals(a.getDescription(), b.getDescription())
                    || a.getTrackType() != b.getTrackType()) {
                return false;
            }
        }
        return true;
    }

    public final boolean isDifferentFrom(final Playlist other) {
        // True also when other is null, because matches gives false for null.
        return !this.matches(other);
    }
}
