package com.nortetro.songs.ikhits;

/**
 * One song of a playlist; its path is the song's URI.
 */
final class AudioItem {

    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
