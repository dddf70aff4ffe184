package com.nortetro.songs.ikhits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the cover, a status line and the songs of the playlist. A tapped song is
 * played from the audio cache, downloaded first when the cache has no copy; a long-pressed song
 * shows its track info.
 */
public class Audio523943 extends Activity {

    /** The file of the playlist, in the app's files. */
    static final String PLAYLIST_FILE = "songs.playlist";

    /** The file of the audio cache, in the app's files. */
    static final String CACHE_FILE = "songs.cache";

    /** Extra of the autoplay intent: the URI of the song to play. */
    static final String EXTRA_SONG = "com.nortetro.songs.ikhits.extra.SONG";

    /** How long a track info lookup may take before it is given up. */
    private static final long INFO_TIMEOUT_MILLIS = 10000;

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    private String infoText = "";
    private TextView status;
    private ArrayAdapter<String> adapter;
    private final List<AudioItem> items = new ArrayList<>();
    private AudioCacheService cache;
    private AudioTrack track;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable infoTimeout;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.switchCache(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio523943_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No playlist file yet: the songs come from the resource arrays, and are saved
                Audio523943_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistLoader(), context));
                startService(Audio523943_PlaylistManager.createExpandIntent(context, R.array.song_files,
                        R.array.song_titles, R.array.song_descriptions, R.array.song_types, PLAYLIST_FILE, true));
            } else {
                items.clear();
                adapter.clear();
                for (AudioItem item : Audio523943_PlaylistManager.getCurrentPlaylist().tracks) {
                    items.add(item);
                    adapter.add(item.title);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        status = findViewById(R.id.status);
        ListView songs = findViewById(R.id.songs);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        songs.setAdapter(adapter);
        songs.setOnItemClickListener((parent, view, position, id) -> play(items.get(position)));
        songs.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(items.get(position));
            return true;
        });
        Intent service = new Intent(this, AudioCacheService.class)
                .setAction("com.nortetro.songs.ikhits.AudioCache.action.START");
        startService(service);
        bindService(service, connection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(Audio523943_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio523943_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio523943_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio523943_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The autoplay intent of a finished download
        String song = intent.getStringExtra(EXTRA_SONG);
        for (AudioItem item : items) {
            if (item.path.equals(song)) {
                play(item);
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        handler.removeCallbacksAndMessages(null);
        if (track != null) {
            track.player.release();
        }
        super.onDestroy();
    }

    /** Plays a cached song; downloads one that is not, to play it when it is there. */
    private void play(AudioItem item) {
        if (cache == null) {
            return;
        }
        if (cache.isCached(item.path)) {
            errorMessage = null;
            TrackLoader.load(cache.getItemPath(item.path), new ItemLoadListener(this, item));
            if (errorMessage != null) {
                status.setText(errorMessage);
            }
        } else {
            Intent autoplay = new Intent(this, Audio523943.class).putExtra(EXTRA_SONG, item.path);
            PendingIntent intent = PendingIntent.getActivity(this, items.indexOf(item), autoplay,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (cache.download(item.path, false, true, intent)) {
                status.setText(getString(R.string.status_downloading) + " " + item.title);
            }
        }
    }

    /** Shows the progress dialog, then the info read from the song's cached file. */
    private void showTrackInfo(final AudioItem item) {
        trackInfoReady = false;
        showDialog(3);
        final Runnable timeout = new TrackInfoError(this);
        infoTimeout = timeout;
        handler.postDelayed(timeout, INFO_TIMEOUT_MILLIS);
        final String path = cache == null ? "" : cache.getItemPath(item.path);
        if (cache == null || !cache.isCached(item.path) || !new File(path).isFile()) {
            new BlankTrackInfo(this, item).run();
            return;
        }
        new Thread(() -> {
            try {
                final AudioInfo info = AudioInfo.read(path);
                runOnUiThread(() -> new TrackInfoListener(this, item).onResult(info));
            } catch (RuntimeException e) {
                handler.removeCallbacks(timeout);
                handler.post(timeout);
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Plays the loaded track in place of the one playing; the status line shows its title. */
    static void playTrack(Audio523943 audio, AudioItem item, AudioTrack track) {
        if (audio.track != null) {
            audio.track.player.release();
        }
        audio.track = track;
        track.player.start();
        audio.status.setText(item.title);
    }

    /** Builds the text of dialog 2 from the info fields. */
    static void buildInfoText(Audio523943 audio) {
        audio.infoText = audio.getString(R.string.track_info, audio.infoTitle, audio.infoArtist,
                audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoPath);
    }

    /** Cancels the pending "unable to get track info" timeout. */
    static void cancelInfoTimeout(Audio523943 audio) {
        audio.handler.removeCallbacks(audio.infoTimeout);
    }

    /** Forgets dialog 2, so that showDialog(2) builds it afresh. */
    static void forgetInfoDialog(Audio523943 audio) {
        audio.removeDialog(2);
    }

    /**
     * Load callback bound to one item. A loaded track is passed on with that item to
     * Audio523943.playTrack.
     */
    static final class ItemLoadListener implements TrackLoader.AudioLoadListener {

        /** The audio. */
        final Audio523943 audio;

        /** The item. */
        final AudioItem item;

        ItemLoadListener(Audio523943 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(AudioTrack track) {
            Audio523943.playTrack(audio, item, track);
        }

        @Override
        public final void onError(String message, int code) {
            // Only CANNOT_PLAY and NO_SUCH_FILE record the message; every other error code is
            // dropped.
            if(code == TrackLoader.CANNOT_PLAY || code == TrackLoader.NO_SUCH_FILE) {
                audio.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements AudioResultListener {

        /** The audio. */
        final Audio523943 audio;

        /** The item. */
        final AudioItem item;

        TrackInfoListener(Audio523943 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(AudioInfo info) {
            audio.removeDialog(3);
            Audio523943.cancelInfoTimeout(audio);
            audio.infoTitle = item.title;
            if(info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }

            audio.infoComment = "";
            audio.infoPath = item.path;
            Audio523943.buildInfoText(audio);
            // trackInfoReady is set only after every info field is filled, and before dialog 2 is
            // shown.
            audio.trackInfoReady = true;
            Audio523943.forgetInfoDialog(audio);
            audio.showDialog(2);
        }
    }

    static final class BlankTrackInfo implements Runnable {

        /** The audio. */
        final Audio523943 audio;

        /** The item. */
        final AudioItem item;

        BlankTrackInfo(Audio523943 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Same result as a null info in TrackInfoListener, except that forgetInfoDialog runs before
         * the fields are filled rather than after.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio523943.cancelInfoTimeout(audio);
            Audio523943.forgetInfoDialog(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoPath = item.path;
            Audio523943.buildInfoText(audio);
            audio.trackInfoReady = true;
            audio.showDialog(2);
        }
    }

    static final class TrackInfoError implements Runnable {

        /** The audio. */
        final Audio523943 audio;

        TrackInfoError(Audio523943 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            // Dialog 3 is removed before the toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
