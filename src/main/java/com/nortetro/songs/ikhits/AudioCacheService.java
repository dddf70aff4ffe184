package com.nortetro.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service holds and maintains the AudioCacheMap of the current cache file.
 * It starts downloads into the cache, loads and saves cache files using
 * AudioCacheLoader and AudioCacheSaver, and rebroadcasts their results,
 * as well as status changes of cache items, through the local broadcast manager.
 * To store the cache, send a SAVE_CACHE service intent. With ONLY_IF_CHANGED set,
 * the cache is only stored if it has changed since the last save.
 */

public class AudioCacheService extends Service implements AudioCacheControl {

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent in) {

            String action = in.getAction();
            String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name counts as another cache. download() stamps currentFile when it
            // starts, so a download begun before a switchCache is treated here as belonging to the
            // previous cache.
            boolean is_current_cache = (fileName != null && fileName.equals(currentFile));

            if ("com.nortetro.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = in.getStringExtra("com.nortetro.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only respond to downloads of the current cache or of items known to it
                    if (is_current_cache || cacheMap.hasItem(fromUri)) {
                        String toPath = in.getStringExtra("com.nortetro.songs.ikhits.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking the key pending here, not only in download(), lets the
                        // DOWNLOADED, CANCELLED and ERROR handlers close the notification for
                        // downloads started under another cache name but known to this map.
                        addPending(fromUri);
                        // Forward the message
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.nortetro.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = in.getStringExtra("com.nortetro.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 ) {
                    // Only respond to downloads of the current cache or of items known to it
                    if (is_current_cache || cacheMap.hasItem(fromUri)) {
                        String toPath = in.getStringExtra("com.nortetro.songs.ikhits.extra.TO_PATH");
                        // Change item status in the cachemap
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Invoke the autoplay commands if any (metadata stored when started)
                        boolean autoplay = in.getBooleanExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intent = in.getParcelableExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY_INTENT");
                            if (intent != null) try {
                                intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Activity removed before function intent ran
                            }
                        }
                        // Check for this download to end with a notification. That is true if it is either the current cache, or explicitly pending
                        boolean closeNotification = (is_current_cache || isPending(fromUri));
                        // Remove the pending item for notification and current cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null; isPending treats null as empty
                                // and addPending creates a new set.
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast downloaded notice
                        broadcastDownloaded(fromUri, toPath);
                        if (closeNotification) {
                            // activeDownloads counts calls to showForeground; it is clamped at
                            // zero so extra completions cannot leave it negative and delay the
                            // next stopForeground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads=0;
                                // The cache is saved when the last counted download ends, and only
                                // if it is dirty; stopForeground(true) also removes the
                                // notification.
                                saveCurrent(); // Flush what we have when all pending downloads are complete
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache are recorded by the cache updater
                    if (!is_current_cache) {
                        String toPath = in.getStringExtra("com.nortetro.songs.ikhits.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent intent = new Intent("com.nortetro.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (in != null) {
                                // All incoming extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first; the explicit extras below then replace any copied
                                // values with the same keys.
                                intent.putExtras(in.getExtras());
                            }
                            intent.putExtra("com.nortetro.songs.ikhits.extra.AUDIO_CACHE_FILENAME", fileName);
                            intent.putExtra("com.nortetro.songs.ikhits.extra.KEY", fromUri);
                            intent.putExtra("com.nortetro.songs.ikhits.extra.PATH", toPath);
                            // On API 26 and later a service started this way must call
                            // startForeground shortly after starting, or the platform stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = in.getStringExtra("com.nortetro.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 ) {
                    // Only respond to downloads of the current cache or of items known to it
                    if (is_current_cache || cacheMap.hasItem(fromUri)) {
                        // Show the download progress and the file name in the notification
                        long progress_bytes = in.getLongExtra("com.nortetro.songs.ikhits.extra.PROGRESS_BYTES", 0);
                        long total_bytes = in.getLongExtra("com.nortetro.songs.ikhits.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String toPath = in.getStringExtra("com.nortetro.songs.ikhits.extra.TO_PATH");
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) pos = toPath.lastIndexOf('\\');
                            // Only the last path segment is shown, for example
                            // "/data/cache/track.mp3" gives "track.mp3"; backslash is tried only
                            // when there is no forward slash.
                            name = pos < 0 ? toPath : toPath.substring(pos+1);
                        }
                        // The builder is shared, so this content text stays on it until download()
                        // sets it back to an empty string.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total_bytes, (int)progress_bytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = in.getStringExtra("com.nortetro.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 ) {
                    // Only respond to downloads of the current cache or of items known to it
                    if (is_current_cache || cacheMap.hasItem(fromUri)) {
                        // Change item status
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only downloads that were counted into the notification decrement
                        // activeDownloads, so unrelated cancellations leave the count alone.
                        if (is_current_cache || isPending(fromUri)) {
                            // Remove the pending item for notification
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads=0;
                                saveCurrent(); // Flush what we have when all pending downloads are complete
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = in.getStringExtra("com.nortetro.songs.ikhits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only respond to downloads of the current cache or of items known to it
                    if (is_current_cache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = in.getStringExtra("com.nortetro.songs.ikhits.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A message from the downloader is forwarded in the FILE extra;
                            // without one, broadcastError sends an empty FILE.
                            Intent intent = new Intent();
                            intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.nortetro.songs.ikhits.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(intent);
                        } else {
                            broadcastError();
                        }
                        if (is_current_cache || isPending(fromUri)) {
                            // Remove the pending item for notification
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads=0;
                                saveCurrent(); // Flush what we have when all pending downloads are complete
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent in) {

            String action = in.getAction();

            if ("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Option for merge/delete used for merging with any existing AudioCache
                    if (in.getBooleanExtra("com.nortetro.songs.ikhits.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // It can only be merged if a loaded instance of filename exists
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // Merging needs a map already registered under fileName; if none is
                            // registered, nothing is merged, deleted or broadcast.
                            AudioCacheMap other = getCacheMap(fileName);
                            if (other != null) {
                                // Add download items from the current map to the loaded one and make it current
                                // The loaded map takes over as current, so its delete and
                                // status events must now reach this service.
                                other.deleteListener = deleteCallback;
                                other.statusListener = statusCallback;
                                // A map is never merged into itself.
                                if (other != cacheMap && cacheMap != null) {
                                    other.mergeFrom(cacheMap);
                                }
                                cacheMap = other;
                                // The merged map is registered under the current file name,
                                // not the loaded one, so saveCurrent and
                                // getCacheMap(currentFile) both reach it; the loaded name is
                                // removed from cacheMaps below.
                                putCacheMap(currentFile, cacheMap);
                                // Then erase the file from the file system
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onFinished(boolean result) {
                                        }
                                    });
                                    asyncTask.execute(filePath);
                                }
                                merged = true;
                                // Then remove it from the cache maps, once merged
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (merged) {
                            // Moving lastActivityTime past lastSaveTime marks the merged cache
                            // dirty, so the next save with ONLY_IF_CHANGED still writes it.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                        }
                    } else if (fileName.equals(currentFile)) {
                        // This loaded file should overwrite the current cache
                        switchCache(fileName, true);

                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFileName is cleared only after switchCache, so if no map is
                        // registered under this name, the startLoader call inside switchCache sees
                        // the same name still loading and does not start a second load.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another cache file was loaded; it stays registered under its own name
                        loadingFileName = "";
                        broadcastLoaded(fileName);
                    }
                }

                return;
            }

            if ("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
                // Only the load this service started is reported; results for any other file name
                // are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
                // A missing file during a merge is only recorded, with no error broadcast, since
                // no load is waiting on it.
                if (in.getBooleanExtra("com.nortetro.songs.ikhits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // Finished attempt to load the cache, and the current operation is now completed
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
                if (!in.getBooleanExtra("com.nortetro.songs.ikhits.extra.MERGE_AND_DELETE", false)) {
                    // Finished attempt to load the cache, and the current operation is now completed
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent in) {

            String action = in.getAction();

            if ("com.nortetro.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater processed the cache and saved it in the file
                String key = in.getStringExtra("com.nortetro.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = in.getStringExtra("com.nortetro.songs.ikhits.extra.PATH");
                    // A download known to the current map was played and reported when it ended
                    boolean reported = !isPending(key) && hasItem(key);
                    // Invoke the autoplay commands if any (metadata stored when started)
                    boolean autoplay = in.getBooleanExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY", false);
                    if (autoplay && !reported) {
                        PendingIntent intent = in.getParcelableExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY_INTENT");
                        if (intent != null) {
                            try {
                                intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Activity removed before function intent ran
                            }
                        }
                    }
                    // Now check if this was a pending download
                    if (isPending(key)) {
                        // Remove the pending item for notification and current cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The updater handled a download for another cache, so it is reported as
                        // downloaded here.
                        broadcastDownloaded(key, toPath);
                        // Then check if this is part of the total download and close it
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent(); // Flush what we have when all pending downloads are complete
                            stopForeground(true);
                        }
                    } else if (!reported) {
                        // This was an unknown download, and we must forward the message
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = in.getStringExtra("com.nortetro.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove the pending item for notification and current cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Then check if this is part of the total download and close it
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent(); // Flush what we have when all pending downloads are complete
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = in.getStringExtra("com.nortetro.songs.ikhits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove the pending item for notification and current cache
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Then check if this is part of the total download and close it
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent(); // Flush what we have when all pending downloads are complete
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent in) {

            String action = in.getAction();

            if ("com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
                // Results for a file other than the one being saved are ignored, so a stale saver
                // cannot clear savingFileName.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Finished saving, and the current operation is now completed
                    // Changes made while the save ran are not in the file, so they keep the cache dirty
                    lastSaveTime = savingStartTime;
                    // Switch to broadcast saved
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // If next operation is a load, execute it
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        // startLoader already clears pendingLoadFileName when it starts the same
                        // name; clearing here also covers the case where that name is already
                        // loading.
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    // Cancel and error end the save the same way as success, apart from
                    // lastSaveTime, so a waiting load is still started.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if ("com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Static, so the registered maps are shared by every instance and outlive onDestroy; the
     * ConcurrentHashMap is created on the first putCacheMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder; // Builder for the download notification
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    String currentFile = ""; // Name of the current cache file
    private String savingFileName; // Set when saving started, reset when saved.
    private long savingStartTime; // Set when saving started
    private String loadingFileName; // Set when loading started, reset when loaded.
    private String pendingLoadFileName = ""; // Next cache to load after the current save.
    /**
     * Together with lastActivityTime: the cache is dirty when activity is later than the start of
     * the last completed save, for example activity at 5000 ms and save at 4000 ms is dirty.
     */
    private long lastSaveTime; // For saving if cache contents have changed
    private long lastActivityTime; // For saving if cache contents have changed
    private int activeDownloads; // Number of downloads started in the foreground notification
    /**
     * Default size passed to new cache maps.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String name, boolean result) {
            if (result) {
                broadcastDeleted(key, name);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, name));
            }
        }
    } ;
    /**
     * Field initializers run in textual order, so deleteCallback above is already set here;
     * statusCallback is declared further down and is still null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    private Set<String> pendingDownloads; // Keep list of all pending downloads of all different names
    private AudioCacheControl.StatusListener statusListener;

    public AudioCacheService() {
    }

    /**
     * Registers a map under a file name; a null value removes the entry, and a null or empty name
     * is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap value) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(fileName, value);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Return the cache object registered for the given file name.
     * @param fileName The name of the cache file.
     * @return The registered cache, or null if there is none.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    private static final String PREF_NOTFOUND_PRFX = "notfound_";

    /**
     * fileName must not be null; an empty name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) result = pref.getBoolean(PREF_NOTFOUND_PRFX + fileName, false);
        }
        return result;
    }

    /**
     * Stores the flag under "notfound_" plus the file name, for example "notfound_songs.cache";
     * apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PRFX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start service for loading file.
     * @param fileName The cache file to load.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Do not start loading the file that is already being loaded.
            if (!fileName.equals(loadingFileName)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.nortetro.songs.ikhits.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                startService(service);
                // If pending load is the same, we need to reset it now since it is done.
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Writes the current cache to currentFile only when it changed since the last completed save;
     * an empty currentFile is ignored by saveFile.
     */
    private void saveCurrent() {
        if (isDirty()) {
            saveFile(currentFile, cacheMap);
        }
    }

    /**
     * For service to maintain equality of status in music player and lists,
     * we need to use local broadcast manager so that whenever status is changed,
     * all consumers can update their status.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status value) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key, value);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, value);
            }
        }
    };

    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Section for broadcasting all types of notifications.
      */

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String name, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FROM_URI", name);
        intent.putExtra("com.nortetro.songs.ikhits.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.nortetro.songs.ikhits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.nortetro.songs.ikhits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FROM_URI", fromUri);
        intent.putExtra("com.nortetro.songs.ikhits.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nortetro.songs.ikhits.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String name, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.nortetro.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nortetro.songs.ikhits.extra.STATUS", status.name());
        intent.putExtra("com.nortetro.songs.ikhits.extra.FILE", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The builder is created once and reused, using the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false); // No time display
        }
        return notificationBuilder;
    }

    /**
     * Call this on all starts of downloads, as a simple counter for the number of downloads pending.
     * @param notification The notification to show while in the foreground.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The set keeps each key once, so adding a key here and again on DOWNLOADING does not count it
     * twice.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Return the cache item with the given key.
     * @param key The key of the item.
     * @return The item from the current cache map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getName(key);
        }
        return "";
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean marked) {
        if (cacheMap != null) {
            cacheMap.setCached(key, marked);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    public final boolean startDownload(String key) {
        // Download with default options
        return download(key, false, false, null);
    }

    /**
     * Returns true when the download is already pending, the file is already cached on disk, or
     * the download was started; false when storage is not available or the key or map is missing.
     */
    public final boolean download(final String fromUri,
                            boolean overwrite,
                            boolean autoplay, PendingIntent intent) {
        // If item is pending, either newly started or already running, we are done
        if (isPending(fromUri)) return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Make sure download is not performed if file is in cache and not being overwritten
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                // A cached flag alone is not enough; the file must still exist on disk, otherwise
                // it is downloaded again.
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    // This url has already been downloaded, return
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (AppUtils.isStorageAvailable()) {
                // Show initial status and set the foreground, so service cannot be killed easily
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // Set status to QUEUED
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Make sure cache path exists
                new File(cacheMap.getDirectory()).mkdirs();
                String name = cacheMap.createFileName(fromUri);
                // Make sure to set the file name in the cache item
                cacheMap.setFileName(fromUri, name);
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.nortetro.songs.ikhits.extra.FROM_URI", fromUri);
                service.putExtra("com.nortetro.songs.ikhits.extra.TO_PATH", cacheMap.getPath(fromUri));
                service.putExtra("com.nortetro.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY", autoplay);
                // The receiver compares this name with currentFile to tell downloads of this cache
                // from those of another.
                service.putExtra("com.nortetro.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentFile); // To know which cache this service run for
                service.putExtra("com.nortetro.songs.ikhits.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    service.putExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY_INTENT", intent);
                }
                service.putExtra("com.nortetro.songs.ikhits.extra.OVERWRITE", overwrite);
                // Reject HTML responses
                ArrayList<String> list = new ArrayList<String>();
                // HTML responses are refused so an HTML page is not stored as an audio file.
                list.add("text/html");
                service.putStringArrayListExtra("com.nortetro.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(service);
                // Add total pending for letting caller know when all is done
                addPending(fromUri);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Returns true whenever the item is cached, even though deleting runs asynchronously; success
     * or failure is reported later through broadcastDeleted or broadcastErrorMessage.
     */
    public final boolean delete(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (AppUtils.isStorageAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onFinished(boolean result) {
                                    if (result) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        // Broadcast as deleted to local service consumer
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            asyncTask.execute(path);
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Save the current cache map to the given file.
     */
    final void saveFile(String fileName) {
        saveFile(fileName, cacheMap);
    }

    /**
     * Skips a file that is already being saved; savingFileName is cleared by the saver receiver or
     * onDestroy.
     */
    private void saveFile(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent service = new Intent(this, AudioCacheSaver.class);
            // The map is registered by name before the saver starts, so it can be found through
            // getCacheMap.
            putCacheMap(fileName, map);
            service.putExtra("com.nortetro.songs.ikhits.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * With a registered map, it becomes current, optionally merged with the old one; otherwise an
     * empty map becomes current and the file is loaded into it.
     */
    final void switchCache(String fileName, boolean merge) {
        // If the cache with given name is registered, it becomes the current one.
        // If not, a new empty instance is created and the cache file is loaded.
        AudioCacheMap other = getCacheMap(fileName);
        // Prepare new service cache
        if (other == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(fileName, cacheMap);
            // Make sure to load the new cache
            startLoader(fileName);
        } else {
            other.deleteListener = deleteCallback;
            other.statusListener = statusCallback;
            if (merge && cacheMap != null && other != cacheMap) other.mergeFrom(cacheMap);
            cacheMap = other;
        }
        // currentFile changes last, after the map is in place.
        currentFile = fileName;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return a binder that gives the client access to this service
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id must match the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Make sure the cache instance is always created
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // The status callback is attached here because it is still null when the field initializer
        // creates cacheMap.
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetro.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nortetro.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nortetro.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nortetro.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nortetro.songs.ikhits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in progress.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortetro.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nortetro.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nortetro.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // On shutdown, save what we have
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the item accessors fall back to their empty defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null here.
        String action = intent.getAction();
        if (action.equals("com.nortetro.songs.ikhits.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.nortetro.songs.ikhits.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
            // If not given, use the current cache file name.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, only when isDirty is true.
            if (!intent.getBooleanExtra("com.nortetro.songs.ikhits.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.nortetro.songs.ikhits.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
            // If not given, use the current cache file name.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoader(fileName);
        } else if (action.equals("com.nortetro.songs.ikhits.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.nortetro.songs.ikhits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.nortetro.songs.ikhits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nortetro.songs.ikhits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY", false);
            PendingIntent play_intent = intent.getParcelableExtra("com.nortetro.songs.ikhits.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, play_intent);
        } else if (action.equals("com.nortetro.songs.ikhits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.nortetro.songs.ikhits.extra.FROM_URI");
            delete(fromUri);
        }
        // The service is never restarted automatically after the system kills it.
        return START_NOT_STICKY;
    }
}
