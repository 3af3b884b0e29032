/*
 * Immutable holder for the tags read from a track, built through its constructor or
 * TrackMetadataBuilder. empty() gives one shared all-null instance for a track with no tags. Every
 * field is final, so a TrackMetadata never changes after it is built.
 */
package com.dalvotro.warguns2;

/**
 * The tags read from a track. A tag the source does not have is null.
 */
final class TrackMetadata {
    /**
     * One shared instance; since nothing in it can change, every caller can be given the same
     * object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(null, null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    /**
     * Kept as text; TrackMetadataCallback turns it into a number with Integer.parseInt.
     */
    private final String duration;
    private final String genre;

    TrackMetadata(final String TITLE, final String ARTIST, final String ALBUM, final String YEAR,
            final String DURATION, final String GENRE) {
        title = TITLE;
        artist = ARTIST;
        album = ALBUM;
        year = YEAR;
        duration = DURATION;
        genre = GENRE;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getDuration() {
        return duration;
    }

    String getGenre() {
        return genre;
    }
}
