package com.nortetro.songs.ikhits;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService.putCacheMap and
 * broadcasts LOADED; FILE_NOT_FOUND, ERROR (unreadable) or CANCELLED (stopped) otherwise. Each
 * broadcast carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends CacheTaskService {

    private static final String BROADCAST = "com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent in) {
        if (in == null) {
            return;
        }
        String fileName = in.getStringExtra("com.nortetro.songs.ikhits.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(this, fileName);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        send(reply(in, BROADCAST + result));
    }
}
