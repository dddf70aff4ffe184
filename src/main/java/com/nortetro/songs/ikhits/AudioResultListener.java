package com.nortetro.songs.ikhits;

/**
 * Receives the info read from a track; null when the track has no tags.
 */
interface AudioResultListener {
    void onResult(AudioInfo info);
}
