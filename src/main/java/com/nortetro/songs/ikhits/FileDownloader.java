/*
 * Downloads a URI to a file on the service's worker thread and reports each stage through the
 * broadcasts of CacheTaskService. An existing target without OVERWRITE ends at once as DOWNLOADED,
 * with no request made. A non-2xx status and a rejected content type are thrown as IOException, so
 * they share the read-failure path: the file is deleted and ERROR carries the exception message.
 * The stopped flag, set when the service is destroyed, is checked before each buffer read.
 */
package com.nortetro.songs.ikhits;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts its progress
 * locally: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED (stopped mid-download) or ERROR. Each
 * broadcast carries the request's extras. A response of an UNACCEPTABLE_MIME_TYPES type is an
 * error, and nothing of it is kept.
 */
public class FileDownloader extends CacheTaskService {

    private static final String EXTRA = "com.nortetro.songs.ikhits.extra.";
    private static final String BROADCAST = "com.nortetro.songs.ikhits.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent in) {
        if (in == null) {
            return;
        }
        String fromUri = in.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(in.getStringExtra(EXTRA + "TO_PATH"));
        // With OVERWRITE absent and TO_PATH present, only DOWNLOADED is sent; no DOWNLOADING
        // broadcast comes before it.
        if (!in.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(reply(in, BROADCAST + "DOWNLOADED"));
            return;
        }
        send(reply(in, BROADCAST + "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", in.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 301 / 100 = 3
            // and 404 / 100 = 4 fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = in.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, exactly and case-sensitively, so
            // "audio/mpeg; charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + ": " + fromUri);
            }
            // HttpURLConnection gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgress = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; !stopped && (n = input.read(buffer)) > 0; ) {
                    output.write(buffer, 0, n);
                    done += n;
                    // At most two progress broadcasts a second
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(reply(in, BROADCAST + "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A stop mid-download leaves a partial file, so it is deleted before CANCELLED is
            // sent.
            if (stopped) {
                file.delete();
                send(reply(in, BROADCAST + "CANCELLED"));
            } else {
                send(reply(in, BROADCAST + "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            send(reply(in, BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
