package com.nortetro.songs.ikhits;

/**
 * One entry of an AudioCacheMap: the URI it is kept under, the name of its file in the cache
 * directory, its size, its status and whether its file is cached.
 */
public final class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String name = "";
    public int size;
    public Status status = Status.READY;
    public boolean cached;

    CacheItem(String key) {
        this.key = key;
    }

    /** An item that belongs to no map. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
