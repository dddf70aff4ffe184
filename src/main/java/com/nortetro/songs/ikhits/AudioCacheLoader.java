package com.nortetro.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService.putCacheMap and
 * broadcasts LOADED; FILE_NOT_FOUND, ERROR (unreadable) or CANCELLED (stopped) otherwise. Each
 * broadcast carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.nortetro.songs.ikhits.AudioCacheLoader.broadcast.";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(AppUtils.reply(in, BROADCAST + result));
    }
}
