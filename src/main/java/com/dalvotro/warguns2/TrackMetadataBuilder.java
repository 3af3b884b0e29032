/*
 * Builds a TrackMetadata step by step through chained setters. Each setter overwrites the earlier
 * value, and build() can be called more than once, each call giving a new object with the values
 * set so far.
 */
package com.dalvotro.warguns2;

final class TrackMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    TrackMetadataBuilder title(final String TITLE) {
        title = TITLE;
        return this;
    }

    TrackMetadataBuilder artist(final String ARTIST) {
        artist = ARTIST;
        return this;
    }

    TrackMetadataBuilder album(final String ALBUM) {
        album = ALBUM;
        return this;
    }

    TrackMetadataBuilder year(final String YEAR) {
        year = YEAR;
        return this;
    }

    TrackMetadataBuilder duration(final String DURATION) {
        duration = DURATION;
        return this;
    }

    TrackMetadataBuilder genre(final String GENRE) {
        genre = GENRE;
        return this;
    }

    TrackMetadata build() {
        // A tag that was never set stays null, which TrackMetadata takes as "not in the source".
        return new TrackMetadata(title, artist, album, year, duration, genre);
    }
}
