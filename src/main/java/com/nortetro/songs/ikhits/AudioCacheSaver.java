package com.nortetro.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache file, in
 * the foreground, and broadcasts SAVED, ERROR or CANCELLED (stopped) with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.nortetro.songs.ikhits.AudioCacheSaver.broadcast.";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(AppUtils.reply(in, BROADCAST + result));
    }
}
