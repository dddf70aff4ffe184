package com.nortetro.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: it mounts external storage, keeps the one audio
 * cache service that the app binds to, and delivers each service intent that the app starts.
 */
final class Host {

    static ServiceController<AudioCacheService> cache;

    private Host() {
    }

    /** Creates the audio cache service and lets the app bind to it. */
    static AudioCacheService startCache() {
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
