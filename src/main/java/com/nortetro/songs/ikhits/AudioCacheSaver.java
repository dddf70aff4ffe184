package com.nortetro.songs.ikhits;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache file, in
 * the foreground, and broadcasts SAVED, ERROR or CANCELLED (stopped) with FILENAME.
 */
public class AudioCacheSaver extends CacheTaskService {

    private static final String BROADCAST = "com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent in) {
        if (in == null) {
            return;
        }
        AppUtils.startForeground(this);
        String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (stopped) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.write(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        send(reply(in, BROADCAST + result));
    }
}
