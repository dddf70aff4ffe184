package com.nortetro.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A helper service of the audio cache: it handles one request at a time, notes when it is stopped,
 * so that the work under way ends as CANCELLED, and answers with local broadcasts.
 */
abstract class CacheTaskService extends IntentService {

    /** Set once the service is stopped. */
    volatile boolean stopped;

    CacheTaskService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /** A broadcast of the action that carries all extras of the request it answers. */
    static Intent reply(Intent request, String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
