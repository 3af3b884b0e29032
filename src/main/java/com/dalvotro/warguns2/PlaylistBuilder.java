/*
 * Collects the settings for a new Playlist through chained setters and makes it in build(). Unset
 * settings keep the defaults MANUAL, SEQUENTIAL and OFF. Only the path is required. The owner name
 * is resolved when build() runs, so the order of the setter calls does not matter.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.content.Context;

/**
 * Builds an empty playlist (no items, current index -1) for an asset path; the playlist manager
 * fills it from the track arrays.
 */
public final class PlaylistBuilder {
    private final Context context;
    private Activity activity;
    private String path;
    private String ownerClassName;
    /**
     * Default values that a playlist gets when the matching setter is never called.
     */
    private SortOrder sortOrder = SortOrder.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    public PlaylistBuilder(final Context context) {
        this.context = context;
    }

    public final PlaylistBuilder setPath(final String path) {
        this.path = path;
        return this;
    }

    public final PlaylistBuilder setActivity(final Activity activity) {
        this.activity = activity;
        return this;
    }

    public final PlaylistBuilder setSortOrder(final SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public final PlaylistBuilder setShuffleMode(final ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public final PlaylistBuilder setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public final PlaylistBuilder setOwnerClassName(final String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    /**
     * Null without a path. With no owner class name set, the activity (or else the context) is
     * the owner.
     */
    public final Playlist build() {
        // A missing path makes build() give null, not throw, so callers must check the result.
        if (this.path == null) {
            return null;
        }
        String owner = this.ownerClassName;
        if (owner == null) {
            // An explicit owner name wins. Otherwise the activity's class name is used, and
            // without an activity the context's class name. The owner then takes part in
            // Playlist.isSamePlaylist, so two screens with the same path still count as different
            // lists.
            owner = (this.activity != null ? this.activity : this.context).getClass().getName();
        }
        return new Playlist(this.path, owner, this.sortOrder, this.shuffleMode, this.repeatMode);
    }
}
