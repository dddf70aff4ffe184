package com.nortetro.songs.ikhits;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
final class AudioInfo {

    final String artist;
    final String album;
    final String genre;

    private AudioInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the file; null when it has none.
     *
     * @throws RuntimeException when the file cannot be read
     */
    static AudioInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new AudioInfo(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free
            }
        }
    }
}
