package com.nortetro.songs.ikhits;

import android.app.Service;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the app's services.
 */
final class AppUtils {

    private AppUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Puts a service that was started with startForegroundService in the foreground. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }
}
