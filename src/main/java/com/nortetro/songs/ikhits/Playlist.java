package com.nortetro.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of songs with its settings, as loaded by a PlaylistLoader or built by a
 * PlaylistExpander. Its file is a JSON object in the app's files.
 */
final class Playlist {

    String id;
    String name = "";
    String defaults = "";
    String options = "";
    String style = "";
    String format = "";
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that the loader loaded; an empty one, named after the app's package, when it
     * loaded none.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = context.getPackageName();
        if (loaded != null) {
            id = loaded.id;
            name = loaded.name;
            defaults = loaded.defaults;
            options = loaded.options;
            style = loaded.style;
            format = loaded.format;
            tracks.addAll(loaded.tracks);
        }
    }

    /**
     * Loads a playlist from its file, or saves one to it.
     */
    static final class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;

        /** When the file was saved, in milliseconds. */
        long timestamp;

        /** The playlist loaded, or the one to save. */
        Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is no
         * playlist leaves the state FAILED; a cancel stops it between tracks.
         */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            final String text = AppUtils.readText(context.openFileInput(fileName));
            timestamp = context.getFileStreamPath(fileName).lastModified();
            try {
                final JSONObject json = new JSONObject(text);
                final Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.name = json.optString("name");
                loaded.defaults = json.optString("defaults");
                loaded.options = json.optString("options");
                loaded.style = json.optString("style");
                loaded.format = json.optString("format");
                final JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(item.optString("title"), item.getString("path"),
                            item.optString("description"), item.optString("type")));
                }
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist to the file. */
        void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            final JSONObject json = new JSONObject();
            try {
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("id", playlist.id).put("name", playlist.name).put("defaults", playlist.defaults)
                        .put("options", playlist.options).put("style", playlist.style)
                        .put("format", playlist.format).put("tracks", items);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            timestamp = context.getFileStreamPath(fileName).lastModified();
            state = LoadState.DONE;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the id, name and settings given and the tracks added.
     */
    static final class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        String defaults;
        String options;
        String style;
        String format;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /** Adds one track for each file, with the title, description and type at its index. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(types, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /** The playlist built, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            playlist.defaults = defaults;
            playlist.options = options;
            playlist.style = style;
            playlist.format = format;
            state = ExpandState.DONE;
            return playlist;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
