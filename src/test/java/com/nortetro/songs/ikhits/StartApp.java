package com.nortetro.songs.ikhits;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows. Not a test: run it
 * with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startCache();
        Audio523943 screen = Robolectric.buildActivity(Audio523943.class).setup().get();
        Host.run();
        System.out.println("Status: " + ((TextView) screen.findViewById(R.id.status)).getText());
        ListView songs = screen.findViewById(R.id.songs);
        for (int i = 0; i < songs.getCount(); i++) {
            System.out.println("Song " + (i + 1) + ": " + songs.getItemAtPosition(i));
        }
    }
}
