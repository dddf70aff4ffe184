package com.nortetro.songs.ikhits;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Loads a local audio file into a prepared MediaPlayer, reporting on the calling thread.
 */
final class TrackLoader {

    /** Error code: the file does not exist. */
    static final int NO_SUCH_FILE = -1;

    /** Error code: the file cannot be played. */
    static final int CANNOT_PLAY = -3;

    interface AudioLoadListener {
        void onTrackLoaded(AudioTrack track);

        void onError(String message, int code);
    }

    private TrackLoader() {
    }

    static void load(String path, AudioLoadListener listener) {
        if (!new File(path).isFile()) {
            listener.onError("No such file: " + path, NO_SUCH_FILE);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onError("Cannot play " + path + ": " + e.getMessage(), CANNOT_PLAY);
            return;
        }
        listener.onTrackLoaded(new AudioTrack(player));
    }
}
