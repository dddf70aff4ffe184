package com.nortetro.songs.ikhits;

/**
 * The playback side's hand-off: it keeps the playlist that the playlist manager gives it.
 */
final class AudioService {

    /** The playlist to play. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
