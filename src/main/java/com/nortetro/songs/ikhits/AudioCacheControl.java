package com.nortetro.songs.ikhits;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache, implemented by AudioCacheService.
 */
public interface AudioCacheControl {

    /** Told of every status change of a cache item. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status value);
    }

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean marked);

    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

    boolean startDownload(String key);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean delete(String key);

    String getCacheDirectory();
}
