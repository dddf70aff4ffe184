package com.nortetro.songs.ikhits;

/**
 * Load callback bound to one item. A loaded track is passed on with that item to
 * Audio523943.access$3300.
 */
final class Audio523943$16 implements TrackLoader.AudioLoadListener {

    /** The audio. */
    final Audio523943 audio;

    /** The item. */
    final AudioItem item;

    Audio523943$16(Audio523943 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(AudioTrack track) {
        Audio523943.access$3300(audio, item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; every other error code is dropped.
        if(code == -3 || code == -1) {
            audio.errorMessage = message;
        }
    }
}
