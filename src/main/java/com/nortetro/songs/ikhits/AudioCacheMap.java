package com.nortetro.songs.ikhits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, by URI, eldest first. It keeps at most size items: adding one more
 * drops the eldest, deletes its cached file and tells the delete listener. The map is read from
 * and written to a JSON cache file in the app's files.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    public interface DeleteListener {
        void onDeleted(String key, String name, boolean result);
    }

    /** A map that holds nothing; the service never keeps it as its cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxItems;
    DeleteListener deleteListener;
    AudioCacheControl.StatusListener statusListener;

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxItems = size;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= maxItems) {
            return false;
        }
        CacheItem item = eldest.getValue();
        if (item.cached) {
            String path = getPath(item.key);
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(item.key, path, deleted);
            }
        }
        return true;
    }

    boolean hasItem(String key) {
        return containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** The item's file in the cache directory, or "" when it has no file name. */
    String getPath(String key) {
        String name = getName(key);
        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    String getName(String key) {
        return getItem(key).name;
    }

    /** The item under key, created when missing. */
    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(key, item);
        }
        return item;
    }

    void setSize(String key, int size) {
        item(key).size = size;
    }

    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    void setFileName(String key, String name) {
        item(key).name = name;
    }

    /** A file name for the URI that no other item of this map uses, e.g. "song.mp3", "1_song.mp3". */
    String createFileName(String uri) {
        String base = Uri.parse(uri).getLastPathSegment();
        if (base == null || base.isEmpty()) {
            base = "audio";
        }
        String name = base;
        for (int i = 1; isNameUsed(name, uri); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    private boolean isNameUsed(String name, String uri) {
        for (CacheItem item : values()) {
            if (name.equals(item.name) && !uri.equals(item.key)) {
                return true;
            }
        }
        return false;
    }

    /** The cache folder on external storage, or "" while that is not available. */
    String getDirectory() {
        if (!AppUtils.isStorageAvailable()) {
            return "";
        }
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** Adds the other map's items that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.values()) {
            if (!containsKey(item.key)) {
                put(item.key, item);
            }
        }
    }

    /** Adds the items of the cache file. */
    void read(Context context, String fileName) throws IOException, JSONException {
        JSONArray items = new JSONArray(AppUtils.readText(context.openFileInput(fileName)));
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            CacheItem item = item(o.getString("key"));
            item.name = o.optString("name");
            item.size = o.optInt("size");
            item.status = CacheItem.Status.valueOf(o.optString("status", "READY"));
            item.cached = o.optBoolean("cached");
        }
    }

    /** Writes all items to the cache file. */
    void write(Context context, String fileName) throws IOException {
        JSONArray items = new JSONArray();
        try {
            for (CacheItem item : values()) {
                items.put(new JSONObject().put("key", item.key).put("name", item.name)
                        .put("size", item.size).put("status", item.status.name()).put("cached", item.cached));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(items.toString().getBytes("UTF-8"));
        }
    }
}
