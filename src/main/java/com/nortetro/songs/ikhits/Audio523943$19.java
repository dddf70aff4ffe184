package com.nortetro.songs.ikhits;

import android.widget.Toast;

final class Audio523943$19 implements Runnable {

    /** The audio. */
    final Audio523943 audio;

    Audio523943$19(Audio523943 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
