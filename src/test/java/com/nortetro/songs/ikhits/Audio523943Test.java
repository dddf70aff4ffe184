/*
 * Drives the Audio523943 activity under Robolectric together with the shared audio cache service
 * that Host keeps. Each test starts the cache, sets up the activity and delivers the services it
 * started. The tests cover the screen at start and its reload from the saved playlist, a tap that
 * downloads a song and then plays it, which track load errors are kept, and the track info dialog
 * shown on a long press. The helpers read the status text and the song titles, and put a fake
 * 100-byte file into the cache.
 */
package com.nortetro.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio523943Test {

    /**
     * Prefix of the intent extra keys that the app reads, such as AUTOPLAY and TO_PATH.
     */
    private static final String EXTRA = "com.nortetro.songs.ikhits.extra.";
    /**
     * Address of the first song; cached() names its file after the part after the last slash.
     */
    private static final String RISING = "http://localhost:8000/rising_tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private ActivityController<Audio523943> controller;
    private Audio523943 screen;

    @Before
    public void setUp() throws Exception {
        // The cache must be started before the activity, because startCache registers the binder
        // that the activity's bindService receives.
        cache = Host.startCache();
        controller = Robolectric.buildActivity(Audio523943.class).setup();
        screen = controller.get();
        // Delivers the service intents that the activity started during setup.
        Host.run();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    private ListView songs() {
        return screen.findViewById(R.id.songs);
    }

    private static List<String> titles(Audio523943 screen) {
        ListView songs = screen.findViewById(R.id.songs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getCount(); i++) {
            titles.add((String) songs.getItemAtPosition(i));
        }
        return titles;
    }

    /** Puts the song's file in the cache, as a download would. */
    private File cached(String uri) throws Exception {
        // The file is named after the last path segment, so RISING becomes rising_tone.wav in the
        // cache directory.
        File file = new File(cache.getCacheDirectory(), uri.substring(uri.lastIndexOf('/') + 1));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[100]);
        // Recording the file name and setting the flag makes the service treat the uri as cached,
        // as a finished download would.
        cache.cacheMap.setFileName(uri, file.getName());
        cache.setItemFlag(uri, true);
        return file;
    }

    private String trackInfo(int position) throws Exception {
        ListView songs = songs();
        // Calls the long-click listener directly, with a null view and the position used as the
        // id.
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, position, position);
        // The info is gathered off the main thread, so this waits up to five seconds for either
        // the dialog or a failure toast.
        Host.await(() -> screen.trackInfoReady || ShadowToast.getTextOfLatestToast() != null);
        // Returns null when the info failed, so the caller can then check the toast.
        return screen.trackInfoReady ? shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString() : null;
    }

    @Test
    public void startShowsTheCoverTheStatusAndTheSongsFromTheArraysThenFromTheSavedPlaylist() throws Exception {
        AspectRatioImageView cover = screen.findViewById(R.id.cover);
        // The cover is measured to 320x180 at start.
        assertEquals(List.of(320, 180), List.of(cover.getMeasuredWidth(), cover.getMeasuredHeight()));
        assertEquals(app.getString(R.string.status_ready), status());
        assertEquals(List.of("Rising Tone", "Falling Tone"), titles(screen));

        File saved = app.getFileStreamPath(Audio523943.PLAYLIST_FILE);
        // Renaming the first song inside the saved file shows that a new activity takes its titles
        // from that file, not from the built-in arrays.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8")
                .replace("Rising Tone", "Saved Tone").getBytes("UTF-8"));
        Audio523943 later = Robolectric.buildActivity(Audio523943.class).setup().get();
        Host.run();
        assertEquals(List.of("Saved Tone", "Falling Tone"), titles(later));
    }

    @Test
    public void aTapDownloadsASongAndPlaysItWhenThereThenFromTheCache() throws Exception {
        // The first song is not cached yet, so a tap starts a download and the status names the
        // song.
        songs().performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.status_downloading) + " Rising Tone", status());
        // Peeks at the download intent without removing it, so that Host.run can still deliver it
        // below.
        Intent download = shadowOf(app).peekNextStartedService();
        assertTrue(download.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        File file = new File(download.getStringExtra(EXTRA + "TO_PATH"));
        // Writes the file where the intent says, and registers 1500 ms of media for its path so
        // that the shadow player can prepare it.
        Files.write(file.toPath(), new byte[100]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        Host.run();
        // Passes the activity that the autoplay started back to the screen as a new intent, which
        // leads to the song title in the status.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Rising Tone", status());

        ((TextView) screen.findViewById(R.id.status)).setText("");
        songs().performItemClick(null, 0, 0);
        assertEquals("Rising Tone", status());

        file.delete();
        songs().performItemClick(null, 0, 0);
        // Once the cached file is gone, a tap shows the loader's no-such-file message.
        assertEquals("No such file: " + file.getPath(), status());
    }

    @Test
    public void theLoadErrorsKeptAreNoFileAndCannotPlay() throws Exception {
        AudioItem item = new AudioItem("Rising Tone", RISING, "", "");
        // Code -2 is neither NO_SUCH_FILE nor CANNOT_PLAY, so no error message is kept.
        new Audio523943.ItemLoadListener(screen, item).onError("other", -2);
        assertNull(screen.errorMessage);
        new Audio523943.ItemLoadListener(screen, item).onError("cannot play", TrackLoader.CANNOT_PLAY);
        assertEquals("cannot play", screen.errorMessage);
        // No media info is registered for this 100-byte file, so the real loader reports a
        // CANNOT_PLAY error with its "Cannot play" text.
        TrackLoader.load(cached(RISING).getPath(), new Audio523943.ItemLoadListener(screen, item));
        assertTrue(screen.errorMessage.startsWith("Cannot play"));
    }

    @Test
    public void aLongPressShowsTheTagsBlankInfoOrTheFailure() throws Exception {
        File file = cached(RISING);
        // Gives the shadow retriever three tags for the cached file; the comment tag stays unset.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        ListView songs = songs();
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, 0, 0);
        // A progress dialog shows while the info is still being gathered.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Each unset tag prints as blank, and File shows the song's uri, not the cache path.
        assertEquals("Title: Rising Tone\nArtist: Sox\nAlbum: Tones\nGenre: Test\nComment: \nFile: " + RISING, trackInfo(0));

        // The second song has no tags registered, so every tag line is blank.
        assertEquals("Title: Falling Tone\nArtist: \nAlbum: \nGenre: \nComment: \nFile: http://localhost:8000/falling_tone.wav",
                trackInfo(1));

        // A retriever failure yields no dialog, only the unable-to-get-track-info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException());
        assertNull(trackInfo(0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
