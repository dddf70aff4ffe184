/*
 * Tests drive the playlist service only through the intents its static factories build, run the
 * host, and then check three things: the broadcasts heard, the current playlist, and the status
 * recorded in shared preferences. setUp registers for five broadcast actions into one list.
 * start() turns each heard intent into an "ACTION STATUS" string and empties the list. The current
 * playlist is static state that AudioService.playlist also points to, so tests set or null it
 * before any step that depends on it.
 */
package com.nortetro.songs.ikhits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Key prefix for the service's extras; the tests append STATUS, PLAYLIST_ID and
     * MAX_AGE_MILLISECS to it.
     */
    private static final String EXTRA = "com.nortetro.songs.ikhits.PlaylistManager.extra.";
    /**
     * A one-track playlist. Its id p1 is checked after loading, and its name Mine is looked for in
     * the saved copy.
     */
    private static final String PLAYLIST = "{\"id\":\"p1\",\"name\":\"Mine\",\"tracks\":[{\"title\":\"A\",\"path\":\"http://songs/a.wav\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        Host.startCache();
        // Each action is the service's prefix, then "broadcast.", then a name, so start() can keep
        // just the text after the last dot.
        String prefix = Audio523943_PlaylistManager.getActionPrefix() + "broadcast.";
        heard = Host.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED",
                prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    private File write(String text) throws Exception {
        // Always the same name in the app's private files directory, so each write replaces what a
        // former write left there.
        File file = app.getFileStreamPath("songs.playlist");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Runs the request and tells what was broadcast, with the status each carries. */
    private List<String> start(Intent request) throws Exception {
        app.startService(request);
        Host.run();
        List<String> result = new ArrayList<>();
        for (Intent intent : heard) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in PLAYLIST_NOT_LOADED with STATUS extra STALE becomes
            // "PLAYLIST_NOT_LOADED STALE". An intent with no STATUS extra gives the bare name.
            result.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        // Emptied so the next call reports only the broadcasts of its own request.
        heard.clear();
        return result;
    }

    private List<String> titles() {
        List<String> result = new ArrayList<>();
        for (AudioItem item : Audio523943_PlaylistManager.getCurrentPlaylist().tracks) {
            result.add(item.title);
        }
        return result;
    }

    /**
     * The save flag decides whether the expanded playlist is also written to songs.playlist, which
     * adds a PLAYLIST_SAVED broadcast.
     */
    private Intent expand(boolean save) {
        return Audio523943_PlaylistManager.createExpandIntent(app, R.array.song_files, R.array.song_titles,
                R.array.song_descriptions, R.array.song_types, "songs.playlist", save);
    }

    @Test
    public void loadMakesASavedPlaylistCurrentAndHandsItOn() throws Exception {
        write(PLAYLIST);
        app.startService(Audio523943_PlaylistManager.createLoadIntent(app, "songs.playlist"));
        Host.run();
        assertEquals(Audio523943_PlaylistManager.BROADCAST_PLAYLIST_LOADED, heard.get(0).getAction());
        assertEquals("p1", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(List.of("A"), titles());
        // The same object, not a copy, must reach AudioService.
        assertSame(Audio523943_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audio523943_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadTellsStaleMissingAndUnreadableFilesApart() throws Exception {
        File file = write(PLAYLIST);
        // The file is now about 10000 ms old. A limit of 5000 reports it stale, and a limit of
        // 60000 loads it.
        file.setLastModified(System.currentTimeMillis() - 10000);
        Intent load = Audio523943_PlaylistManager.createLoadIntent(app, "songs.playlist");
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), start(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5000L)));
        assertEquals(List.of("PLAYLIST_LOADED"), start(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        file.setLastModified(System.currentTimeMillis() + 60000);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), start(load));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"),
                start(Audio523943_PlaylistManager.createLoadIntent(app, "missing.playlist")));
        write("not a playlist");
        // Content that cannot be parsed gives NOT_LOADED with status LOADING. An empty file name
        // instead gives an ERROR broadcast.
        assertEquals(List.of("PLAYLIST_NOT_LOADED LOADING"), start(load));
        assertEquals(List.of("ERROR ERROR_LOADING"), start(Audio523943_PlaylistManager.createLoadIntent(app, "")));
    }

    @Test
    public void expandAddsTheSongArraysAndSavesThemWhenAsked() throws Exception {
        // Starting from an empty playlist leaves exactly the two titles from the song arrays.
        Audio523943_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistLoader(), app));
        assertEquals(List.of("PLAYLIST_EXPANDED"), start(expand(false)));
        assertEquals(List.of("Rising Tone", "Falling Tone"), titles());
        assertSame(Audio523943_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.EXPANDED, Audio523943_PlaylistManager.readStatus(app));
        // Without the save flag no file is written.
        assertFalse(app.getFileStreamPath("songs.playlist").exists());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), start(expand(true)));
        assertEquals(PlaylistStatus.SAVED, Audio523943_PlaylistManager.readStatus(app));
        // Clearing the current playlist proves that the following load reads the tracks back from
        // the saved file.
        Audio523943_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), start(Audio523943_PlaylistManager.createLoadIntent(app, "songs.playlist")));
        assertEquals(List.of("Rising Tone", "Falling Tone"), titles());
        assertEquals("http://localhost:8000/falling_tone.wav", Audio523943_PlaylistManager.getCurrentPlaylist().tracks.get(1).path);

        Audio523943_PlaylistManager.setCurrentPlaylist(null);
        // Expanding needs a current playlist. With none set, it reports ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), start(expand(false)));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
        write(PLAYLIST);
        start(Audio523943_PlaylistManager.createLoadIntent(app, "songs.playlist"));
        assertEquals(List.of("PLAYLIST_SAVED"), start(Audio523943_PlaylistManager.createSaveIntent(app, "copy.playlist")));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("copy.playlist").toPath()), "UTF-8").contains("\"Mine\""));

        // An empty file name fails even while a playlist is current.
        assertEquals(List.of("ERROR ERROR_SAVING"), start(Audio523943_PlaylistManager.createSaveIntent(app, "")));
        Audio523943_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR ERROR_SAVING"), start(Audio523943_PlaylistManager.createSaveIntent(app, "copy.playlist")));
    }

    @Test
    public void aCancelEndsTheLoadOrTheExpansionThatRuns() throws Exception {
        write(PLAYLIST);
        // The service instance is built directly, so the cancel can be given to onStartCommand
        // before the work reaches onHandleIntent on the same object.
        Audio523943_PlaylistManager manager = Robolectric.buildService(Audio523943_PlaylistManager.class).create().get();
        manager.onStartCommand(Audio523943_PlaylistManager.createCancelIntent(app), 0, 1);
        manager.onHandleIntent(Audio523943_PlaylistManager.createLoadIntent(app, "songs.playlist"));
        Host.idle();
        // The single cancel also stops the expansion that runs later, as the next status shows.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio523943_PlaylistManager.readStatus(app));

        Audio523943_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistLoader(), app));
        manager.onHandleIntent(expand(false));
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio523943_PlaylistManager.readStatus(app));
        // heard is not cleared here because start() is not used, so this counts the broadcasts of
        // both cancelled runs.
        assertEquals(2, heard.size());
    }

    @Test
    public void statusQueriesAnswerFromTheRecordedStatus() {
        // Before any status is written, readStatus answers UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio523943_PlaylistManager.readStatus(app));
        List<String> answers = new ArrayList<>();
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // Writes the enum name under the STATUS key of the manager's preferences directly,
            // bypassing the service.
            app.getSharedPreferences("com.nortetro.songs.ikhits.Audio523943.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            answers.add(Audio523943_PlaylistManager.isLoading(app) + " " + Audio523943_PlaylistManager.isExpanding(app)
                    + " " + Audio523943_PlaylistManager.isBusySaving(app));
        }
        // LOADING counts only as loading; EXPANDING counts as loading, expanding and busy saving;
        // SAVING counts only as busy saving; SAVED counts as none of them.
        assertEquals(List.of("true false false", "true true true", "false false true", "false false false"), answers);
    }
}
