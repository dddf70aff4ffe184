package com.nortetro.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an Intent Service that loads a playlist on a worker thread. Also expands and saves playlists.
 * Not intended to be instantiated directly. Instead, use one of the static methods to create an Intent with the
 * required action.
 */
public class Audio523943_PlaylistManager extends IntentService {

    /** A static string prepended to all actions sent or received from PlaylistManager. */
    private static final String ACTION_PREFIX = "com.nortetro.songs.ikhits.Audio523943.PlaylistManager.";

    /** The name of the preferences file holding the recorded status. */
    private static final String PREFERENCES_NAME = "com.nortetro.songs.ikhits.Audio523943.PlaylistManager";

    /** A static string prepended to all extras sent or received from PlaylistManager. */
    private static final String EXTRA_PREFIX = "com.nortetro.songs.ikhits.PlaylistManager.extra.";

    /** An Action that tells the service to load a new playlist. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** An Action that tells the service to cancel loading and expanding any playlists. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** An Action that tells the service to expand the current playlist. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** An Action that tells the service to save the current playlist. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** An Action for messages broadcast to tell any BroadcastReceiver's that the PlaylistManager has loaded a
     *  playlist. */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** An Action for messages broadcast to tell any BroadcastReceiver's that the PlaylistManager has expanded a
     *  playlist. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** An Action for messages broadcast to tell any BroadcastReceiver's that the PlaylistManager has saved a
     *  playlist. */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** An Action for messages broadcast to tell any BroadcastReceiver's that the PlaylistManager has not loaded
     *  a playlist. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** An Action for messages broadcast to tell any BroadcastReceiver's that the PlaylistManager has failed. */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** A parameter that specifies the name of the file the playlist is loaded from or saved to. @param String */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** A parameter that specifies the id of the playlist. @param String */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** A parameter that indicates whether an expanded playlist should be saved to file storage. @param boolean */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** A parameter that specifies how old the playlist file can be before the playlist is considered stale
     *  @param long */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Broadcast parameter holding the name of the PlaylistManager's current status.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** A parameter that specifies the string array resource from which to load audio files @param int */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /** A parameter that specifies the string array resource from which to load audio titles @param int */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /** A parameter that specifies the string array resource from which to load audio descriptions @param int */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** A parameter that specifies the string array resource from which to load the audio types @param int */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * A broadcast manager to communicate with other components of the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The loader used to load or save the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * The expander used when expanding the playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A playlist which has been loaded into memory and set up ready to play.
     */
    private static Playlist currentPlaylist;

    /**
     * Keep track of the status of any particular playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Instantiates a new PlaylistManager (actually, a Service Intent that can perform playlist management tasks).
     */
    public Audio523943_PlaylistManager() {
        // IntentService runs queued intents one at a time, in arrival order, on a single worker
        // thread with this name.
        super("Audio523943_PlaylistManager");
    }

    /**
     * Builds a new ACTION_LOAD Intent that instructs the PlaylistManager to load the specified file.
     *
     * @param context The context of the Activity that is building the Intent.
     * @param fileName The name of the file to load.
     * @return Intent - the ACTION_LOAD Intent
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio523943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // By default, this value will be set to zero, which means that there is no maximum age for the playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Builds a new ACTION_EXPAND Intent that instructs the PlaylistManager to expand the current playlist with the
     * tracks of four string array resources.
     *
     * @param context The context of the Activity that is building the Intent.
     * @param filesResId The string array resource of the audio files.
     * @param titlesResId The string array resource of the audio titles.
     * @param descriptionsResId The string array resource of the audio descriptions.
     * @param trackTypesResId The string array resource of the audio types.
     * @param fileName The name of the file to save the expanded playlist to.
     * @param saveAfterExpanding Whether the expanded playlist is saved to the file.
     * @return Intent - the ACTION_EXPAND Intent
     */
    static Intent createExpandIntent(final Context context, final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId,
                                     final String fileName, final boolean saveAfterExpanding) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context, Audio523943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Builds a new ACTION_SAVE Intent that instructs the PlaylistManager to save the current playlist.
     *
     * @param context The context of the Activity that is building the Intent.
     * @param fileName The name of the file to save to.
     * @return Intent - the ACTION_SAVE Intent
     */
    static Intent createSaveIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_SAVE, null, context, Audio523943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        return intent;
    }

    /**
     * Builds a new ACTION_CANCEL Intent that instructs the PlaylistManager to cancel loading and expanding.
     *
     * @param context The context of the Activity that is building the Intent.
     * @return Intent - the ACTION_CANCEL Intent
     */
    static Intent createCancelIntent(final Context context) {
        return new Intent(ACTION_CANCEL, null, context, Audio523943_PlaylistManager.class);
    }

    /**
     * Loads a playlist from a filename.
     *
     * @param fileName The file name of the playlist to load.
     * @param maxAgeMillis Sets the maximum time in milliseconds that a playlist can be left in storage before it is
     *        considered stale and not loaded. Zero or less means no limit.
     * @return The playlist which has been loaded into memory.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a volatile field so that onStartCommand and onDestroy on the main thread can
        // mark it CANCELLED while load() runs here.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from before the load starts. Example: timestamp 10 000 ms before
                // now with a maximum of 5 000 gives STALE. A timestamp in the future counts as
                // stale unless there is no limit.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled or FAILED load returns null without setting a status here, so the
                // caller's recorded status stands.
                if (!playlistLoader.isCancelled() &&
                        playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the recorded status from the preferences.
     * @param context The context required to read the preferences
     * @return PlaylistStatus - the recorded status of the playlist
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // constant, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the prefix common to all actions of the PlaylistManager.
     * @return String - The action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist which is currently loaded.
     *
     * @param currentPlaylist The currentPlaylist which is currently loaded.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // The static field outlives each service instance, which ends once its queue is empty.
        Audio523943_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save the playlist described by the Playlist to the file described by the fileName.
     *
     * @param playlist The track list containing the playlist to save.
     * @param fileName The name of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // An empty or missing name records ERROR_SAVING. setStatus comes first because
        // broadcastError reads the status.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader makes a later cancel or onDestroy target the save. onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the current status of the playlist
     * @param status The current status of the playlist
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Every change is also persisted, so the static isLoading, isExpanding and isBusySaving
        // checks can see it from other components.
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts the fact that the PlaylistManager has saved the playlist.
     *
     * @param fileName The name of the saved file.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the name of the PlaylistStatus value under the given key in the preferences file
     * @param key The key for the preference
     * @param status The PlaylistStatus of the current playlist
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, which is acceptable on the worker thread. Its
                // boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the fact that an operation on the playlist has failed.
     *
     * @param fileName The name of the file involved, or null.
     * @param trackListId The id associated with the current playlist, or null.
     */
    private void broadcastError(final String fileName, final String trackListId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers must call setStatus before broadcastError, as
        // every caller does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (trackListId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, trackListId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     * @return Playlist - the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines from the recorded status whether the playlist is being expanded.
     * @param context The current application context
     *
     * @return boolean - true if the recorded status is EXPANDING, false otherwise.
     */
    static boolean isExpanding( ContextWrapper context) {
        // This reads the persisted status, which keeps the last recorded value even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines from the recorded status whether the service is busy loading.
     * @param context The current application context
     *
     * @return boolean - true if the recorded status is LOADING or EXPANDING,
     * false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines from the recorded status whether the service is busy saving.
     * @param context The current application context
     *
     * @return boolean - true if the recorded status is SAVING or EXPANDING,
     * false otherwise.
     */
    static boolean isBusySaving(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        // EXPANDING counts as saving too, because an expansion may end with a save.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets up the Service object ready for use.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleanup objects before service object is destroyed.
     */
    @Override
    public void onDestroy() {
        // A running save is never marked cancelled on destroy; pending or running loads and
        // expansions are.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                ((playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING) ||
                (playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Carries out the operation associated with an intent.
     *
     * @param intent The intent to handle.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // cancelled is only ever set to true, so it stays set for the rest of this
                    // service instance and every later load on it reports CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carried here is whatever loadPlaylist recorded (STALE,
                            // NOT_FOUND, ERROR_LOADING), or LOADING if it recorded none.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist = null;
                    final String loadedPlaylistId = loadedPlaylist.id;
                    Resources resources = null;
                    String[] trackFiles = null;
                    String[] audioTitles = null;
                    String[] audioDescriptions = null;
                    // Missing extras default to 0, which is no valid resource id, so
                    // getStringArray would throw Resources.NotFoundException. All four ids must be
                    // supplied.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int audioTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes this test, so the save is attempted and savePlaylist
                    // then records ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled && loadedPlaylist != null && (resources = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                loadedPlaylist.name);
                        if (playlistExpander != null) {
                            trackFiles = resources.getStringArray(filesId);
                            audioTitles = resources.getStringArray(titlesId);
                            audioDescriptions = resources.getStringArray(descriptionsId);
                            final String[] audioTypes = resources.getStringArray(audioTypesId);
                            // The expanded playlist inherits the loaded playlist's defaults,
                            // options, style and format. Only the tracks come from the resource
                            // arrays.
                            playlistExpander.defaults = loadedPlaylist.defaults;
                            playlistExpander.options = loadedPlaylist.options;
                            playlistExpander.style = loadedPlaylist.style;
                            playlistExpander.format = loadedPlaylist.format;
                            newPlaylist = playlistExpander.
                                    addTracks(trackFiles, audioTitles, audioDescriptions, audioTypes).build();
                        }
                    }
                    // A cancel before the expansion started is reported here too, and only once.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(newPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers see the expanded
                        // playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist makes savePlaylist record ERROR_SAVING and broadcast an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     * @param intent The intent to process
     * @param flags The flags used to determine intent processing
     * @param startId The id of the intent
     * @return int - Indicates how the system should continue the Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel can reach work already
        // running on the worker thread. The cancel intent is still queued by super and becomes a
        // no-op in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels any loader or expander still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because it is written on the main thread in onStartCommand and read on the worker
     * thread in onHandleIntent.
     */
    private volatile boolean cancelled;



}
