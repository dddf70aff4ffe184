package com.nortetro.songs.ikhits;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache other than the current one. SET_DOWNLOADED takes the
 * cache AUDIO_CACHE_FILENAME (its registered map, else its file), marks KEY cached at PATH with
 * status DOWNLOADED and writes the file, in the foreground; then it broadcasts SAVED, ERROR or
 * CANCELLED (stopped) with the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends CacheTaskService {

    private static final String EXTRA = "com.nortetro.songs.ikhits.extra.";
    private static final String BROADCAST = "com.nortetro.songs.ikhits.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent in) {
        if (in == null || !"com.nortetro.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(in.getAction())) {
            return;
        }
        AppUtils.startForeground(this);
        String fileName = in.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = in.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A cache without a file yet starts empty
                }
            }
            map.setFileName(key, new File(in.getStringExtra(EXTRA + "PATH")).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (stopped) {
                result = "CANCELLED";
            } else {
                map.write(this, fileName);
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        send(reply(in, BROADCAST + result));
    }
}
