/*
 * Holds one playable sound and carries it between components as a Parcelable. The uri, title,
 * description and track type are fixed by the constructor. Artist, album, year and duration start
 * as empty strings and zero, and with no setters they only change when createFromParcel rebuilds
 * an item. The track type decides how the uri is read: isAsset, isDownloadable and hasShareableUri
 * all test it, and isSameTrack compares type and uri alone, ignoring every other field.
 */
package com.dalvotro.warguns2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: an asset file name, or a URL, or a live stream address.
 */
public final class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private String artist = "";
    private String album = "";
    private String year = "";
    private int duration;

    public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final String getAlbum() {
        return this.album;
    }

    public final String getYear() {
        return this.year;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final TrackType getTrackType() {
        return this.trackType;
    }

    public final boolean isAsset() {
        return this.trackType == TrackType.ASSET;
    }

    public final boolean isDownloadable() {
        return this.trackType == TrackType.URL;
    }

    /**
     * Only addresses that others can open are shared; an asset name means nothing outside the app.
     */
    public final boolean hasShareableUri() {
        return this.trackType != TrackType.ASSET;
    }

    /**
     * Example: an ASSET item and a URL item with the same uri are different tracks, while two URL
     * items with equal uris but different titles are the same; a null argument always gives false.
     */
    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        return a != null && b != null && a.trackType == b.trackType
                && (a.uri == null ? b.uri == null : a.uri.equals(b.uri));
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // The fields are written in a fixed order that createFromParcel reads back one for one, so
        // adding or moving a field means changing both; the track type travels as its name() and
        // comes back through valueOf.
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.trackType.name());
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
        parcel.writeInt(this.duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel parcel) {
            final AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    TrackType.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.duration = parcel.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
