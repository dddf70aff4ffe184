/*
 * Tests AudioCacheService through its intents, its binder and its local broadcasts, using a local
 * HTTP server that answers every request with 40000 zero bytes. The server labels paths that end
 * in .html as an HTML page and every other path as audio/wav. Setup starts the cache through Host
 * and records every cache broadcast. actions() lists the broadcasts since its last call, leaving
 * out status changes. The tests cover start, download with progress and autoplay, a page served in
 * place of a song, a download that ends after a cache switch, bad cache files, deleting, saving
 * only when something changed, loading and merging, and bound calls that drop the eldest item.
 */
package com.nortetro.songs.ikhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the service's actions, its broadcasts and its intent extras, as the service
     * reads and sends them.
     */
    private static final String ACTION = "com.nortetro.songs.ikhits.AudioCache.action.";
    private static final String BROADCAST = "com.nortetro.songs.ikhits.AudioCache.broadcast.";
    private static final String EXTRA = "com.nortetro.songs.ikhits.extra.";
    /**
     * Body of every HTTP response; downloads are compared against it byte for byte.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;
    private HttpServer server;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        service = Host.startCache();
        // Registers once for every cache broadcast, so heard keeps them in the order they arrive.
        heard = Host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path ending in .html is served as an HTML page, so the service can be tested on
            // content that is not audio.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            // Announces the exact body length before the body is written.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the service with one string extra, then delivers it and anything it starts in turn.
     */
    private void send(String action, String extra, String value) throws Exception {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        Host.run();
    }

    /**
     * Strips the prefix, skips STATUS_CHANGE and clears heard, so each call returns only what
     * arrived since the previous call.
     */
    private List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : heard) {
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                result.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        heard.clear();
        return result;
    }

    /** Puts a cached item with its file in the current cache. */
    private File cached(String key) throws Exception {
        // Gives the key the file name that the map itself creates and marks it cached, then writes
        // the song at the path the service resolves for it.
        service.cacheMap.setFileName(key, service.cacheMap.createFileName(key));
        service.cacheMap.setCached(key, true);
        File file = new File(service.getItemPath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        return file;
    }

    @Test
    public void startLeavesTheServiceWaiting() {
        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // Calls onStartCommand directly: START only returns START_NOT_STICKY and starts no other
        // service.
        assertEquals(Service.START_NOT_STICKY, Host.cache.get().onStartCommand(start, 0, 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFetchesTheSongOverHttpAndPlaysItWhenDone() throws Exception {
        // songs.cache does not exist yet, so switching to it broadcasts the ERROR that heads the
        // list below.
        service.switchCache("songs.cache", false);
        String uri = url("/tone.wav");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        // At each progress broadcast from the downloader, records the progress value of the
        // download notification at that moment.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, Host.filter("com.nortetro.songs.ikhits.FileDownloader.broadcast.PROGRESS"));
        // The autoplay intent opens the activity; the started activity below shows that it was
        // sent once the download finished.
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, Audio523943.class), 0);
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Host.run();

        // After the switch's ERROR, the download reports DOWNLOADING, then DOWNLOADED, and then
        // the cache is saved to songs.cache.
        assertEquals(List.of("ERROR", "DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertTrue(app.getFileStreamPath("songs.cache").exists());
        assertTrue(progress.get(0) > 0);

        // A second download of the same uri only reports ALREADY_IN_CACHE, and by then the
        // download notification is gone.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aPageInPlaceOfASongIsAnErrorAndNotKept() throws Exception {
        String uri = url("/page.html");
        send("DOWNLOAD", "FROM_URI", uri);
        // The download starts, but a page in place of a song ends in ERROR, the item is marked
        // ERROR and no file is left at its path.
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        service.switchCache("old.cache", false);
        Host.run();
        String uri = url("/other.wav");
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, Audio523943.class), 0);
        // The download is started while old.cache is current and is delivered only after the
        // switch to songs.cache.
        assertTrue(service.download(uri, false, true, autoplay));
        service.switchCache("songs.cache", false);
        Host.run();

        // One ERROR comes from each of the two switches to cache files not yet written, and the
        // finished download is then saved.
        assertEquals(List.of("ERROR", "ERROR", "DOWNLOADED", "SAVED"), actions());
        // The current cache never saw the uri; reading old.cache back shows the download was
        // recorded there as DOWNLOADED.
        assertFalse(service.hasItem(uri));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.read(app, "old.cache");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(uri).status);
    }

    @Test
    public void anUnreadableOrUnwritableCacheFileIsAnError() throws Exception {
        // A file that holds no cache makes the switch broadcast ERROR.
        Files.write(app.getFileStreamPath("songs.cache").toPath(), "not a cache".getBytes());
        service.switchCache("songs.cache", false);
        Host.run();
        assertEquals(List.of("ERROR"), actions());

        app.getFileStreamPath("songs.cache").delete();
        // Turning the cache file's path into a directory makes writing the cache fail with ERROR.
        app.getFileStreamPath("songs.cache").mkdirs();
        send("SAVE_CACHE", "FILENAME", "songs.cache");
        assertEquals(List.of("ERROR"), actions());
    }

    @Test
    public void deleteRemovesTheFileOrSaysItCannot() throws Exception {
        File file = cached("http://songs/a.wav");
        send("DELETE", "FROM_URI", "http://songs/a.wav");
        // The delete finishes off the main thread, so this waits for its broadcast.
        Host.await(() -> !heard.isEmpty());
        assertEquals(List.of("DELETED"), actions());
        assertFalse(file.exists());
        assertFalse(service.isCached("http://songs/a.wav"));

        File folder = cached("http://songs/b.wav");
        // Replacing the cached file with a directory that is not empty makes the delete fail; the
        // error names the path, and the item stays cached.
        folder.delete();
        new File(folder, "inside").mkdirs();
        send("DELETE", "FROM_URI", "http://songs/b.wav");
        Host.await(() -> !heard.isEmpty());
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                heard.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("http://songs/b.wav"));
    }

    @Test
    public void saveCacheWritesTheMapUnlessNothingChanged() throws Exception {
        service.switchCache("songs.cache", false);
        Host.run();
        // Setting a status changes the map, so a save with ONLY_IF_CHANGED writes it; the ERROR
        // before SAVED comes from the switch.
        service.setItemStatus("http://songs/a.wav", CacheItem.Status.QUEUED);
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.run();
        assertEquals(List.of("ERROR", "SAVED"), actions());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app, "songs.cache");
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("http://songs/a.wav").status);

        // Nothing changed since the last save, so the same request writes nothing and broadcasts
        // nothing.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.run();
        assertEquals(List.of(), actions());
        // Without ONLY_IF_CHANGED the save goes ahead even though nothing changed.
        send("SAVE_CACHE", "FILENAME", "");
        assertEquals(List.of("SAVED"), actions());
    }

    @Test
    public void loadCacheMakesTheFileCurrentAndMergeDeletesTheOther() throws Exception {
        // The same map is written twice: songs.cache holds a only, and old.cache holds both a and
        // b.
        AudioCacheMap file = new AudioCacheMap(10, null);
        file.setCached("http://songs/a.wav", true);
        file.write(app, "songs.cache");
        file.setCached("http://songs/b.wav", true);
        file.write(app, "old.cache");
        service.switchCache("songs.cache", false);
        Host.run();
        assertEquals(List.of("LOADED"), actions());
        assertTrue(service.isCached("http://songs/a.wav"));
        assertFalse(service.hasItem("http://songs/b.wav"));

        // Starts the loader directly; merging old.cache brings b into the current cache, deletes
        // the file and leaves no map for it.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.run();
        // The file is deleted off the main thread, so this waits up to five seconds for it to go.
        Host.await(() -> !app.getFileStreamPath("old.cache").exists());
        assertEquals(List.of("LOADED"), actions());
        assertTrue(service.isCached("http://songs/b.wav"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }

    @Test
    public void boundCallsReachTheCacheAndTheEldestItemIsDroppedPastItsSize() throws Exception {
        // The binder hands back the service itself, used here through AudioCacheControl.
        AudioCacheControl bound = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        File eldest = cached("http://songs/0.wav");
        // Setting the size and the status broadcasts a STATUS_CHANGE whose STATUS extra is the
        // status name, READY.
        bound.setItemSizeAndStatus("http://songs/0.wav", 7, CacheItem.Status.READY);
        Host.idle();
        assertEquals("READY", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(7, bound.getItem("http://songs/0.wav").size);
        assertEquals("0.wav", bound.getItemName("http://songs/0.wav"));

        // Adding as many new items as the default cache size makes one too many, so the eldest
        // item, 0.wav, is dropped and its file deleted. heard still holds the earlier READY
        // change, so the adds themselves broadcast only DELETED.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            bound.setItemFlag("http://songs/" + i + ".wav", false);
        }
        Host.idle();
        assertEquals(List.of("STATUS_CHANGE", "DELETED"), actionsWithStatus());
        assertFalse(eldest.exists());
        assertFalse(bound.hasItem("http://songs/0.wav"));
    }

    /**
     * Like actions(), but keeps STATUS_CHANGE and leaves heard uncleared.
     */
    private List<String> actionsWithStatus() {
        List<String> result = new ArrayList<>();
        for (Intent intent : heard) {
            result.add(intent.getAction().substring(BROADCAST.length()));
        }
        return result;
    }
}
