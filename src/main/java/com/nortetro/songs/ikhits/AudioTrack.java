package com.nortetro.songs.ikhits;

import android.media.MediaPlayer;

/**
 * A loaded track: a prepared MediaPlayer.
 */
final class AudioTrack {

    final MediaPlayer player;

    AudioTrack(MediaPlayer player) {
        this.player = player;
    }
}
