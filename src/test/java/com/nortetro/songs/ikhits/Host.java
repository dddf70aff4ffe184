package com.nortetro.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: it mounts external storage, keeps the one audio
 * cache service that the app binds to, and delivers each service intent that the app starts.
 */
final class Host {

    static ServiceController<AudioCacheService> cache;

    private Host() {
    }

    /**
     * Forgets what an earlier run left in static fields, then creates the audio cache service and
     * lets the app bind to it.
     */
    static AudioCacheService startCache() throws Exception {
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Audio523943_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.get().onBind(null));
        return cache.get();
    }

    /** Delivers the started services, one after another, until none is left. */
    static void run() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                handle.invoke(service, intent);
            }
        }
    }

    /** Records the local broadcasts of the actions. */
    static List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter(actions));
        return heard;
    }

    /** A filter of the actions, in the default category as the app's broadcasts are. */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Runs what the main thread has to do. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
