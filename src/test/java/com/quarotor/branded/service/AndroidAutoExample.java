/*
 * A runnable walkthrough that seeds one playlist and connects a browser to AndroidAutoService. It
 * prints the whole browse tree, plays episode ep2 as Android Auto would, and prints the session's
 * playback state. It reuses AndroidAutoTest's static helpers to connect, list children, reach the
 * session callback and drain the main looper, and it asserts nothing.
 */
package com.quarotor.branded.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android Auto's part: browses the tree, plays a podcast from its media id and prints the
 * session's playback state. Not a test: mvn -B test -Dtest=AndroidAutoExample
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoExample {
    @Test
    public void browseAndPlay() throws Exception {
        BrandedApplication app = BrandedApplication.getContext();
        // Every data source gets default media info, so the shadow player accepts the episode URLs
        // without any network.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        AndroidAutoTest.store(new PodcastPlaylist("morning", "Morning Show",
                new Podcast("ep1", "http://localhost/ep1.mp3", "Episode 1"), new Podcast("ep2", "http://localhost/ep2.mp3", "Episode 2")));
        MediaBrowserCompat browser = AndroidAutoTest.connect(app, Robolectric.buildService(AndroidAutoService.class).create().get());
        print(browser, browser.getRoot(), "");

        // Services started while connecting are cleared, so the next started service is the one
        // the play request causes.
        shadowOf(app).clearStartedServices();
        // Playing a podcast's media id selects it and starts PodcastService with PLAY_REMOTE.
        AndroidAutoTest.callback(app).onPlayFromMediaId("ep2", null);
        Intent command = shadowOf(app).getNextStartedService();
        System.out.println("Started: " + command);
        // Robolectric does not run started services by itself, so the recorded intent is delivered
        // to a fresh PodcastService by hand.
        Robolectric.buildService(PodcastService.class, command).create().startCommand(0, 0);
        // Drains posted work so the session's playback state is updated before it is read.
        AndroidAutoTest.idle();
        System.out.println("Playback state: " + app.getmSession().getController().getPlaybackState());
    }

    // Each item as "id title flags" (1 browsable, 2 playable), browsable ones with their children.
    private static void print(MediaBrowserCompat browser, String parentId, String indent) {
        for(String item : AndroidAutoTest.children(browser, parentId)) {
            System.out.println(indent + item);
            // Flag 1 means browsable. The first space-separated token is the item's id, and the
            // walk recurses into it with a deeper indent.
            if(item.endsWith(" 1")) {
                print(browser, item.split(" ")[0], indent + "  ");
            }
        }
    }
}
