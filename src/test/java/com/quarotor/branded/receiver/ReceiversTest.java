package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final BrandedApplication app = BrandedApplication.getContext();

    private void broadcast(Class<? extends BroadcastReceiver> receiver, String action) {
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(Class<?> service, String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    public static List<String> analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void streamReceiverSendsStopAndPlayToStreamService() {
        broadcast(NotificationPlayerBroadcastReceiver.class, "com.quarotor.nj1015.BROADCAST_PLAYER_STOP");
        assertStarted(StreamService.class, "com.quarotor.nj1015.ACTION_PLAYER_STOP");
        broadcast(NotificationPlayerBroadcastReceiver.class, "com.quarotor.nj1015.BROADCAST_PLAYER_PLAY");
        assertStarted(StreamService.class, "com.quarotor.nj1015.ACTION_PLAYER_PLAY");
        broadcast(NotificationPlayerBroadcastReceiver.class, "com.quarotor.nj1015.OTHER");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), analytics());
    }

    @Test
    public void podcastReceiverSendsStopAndPlayToPodcastServiceOnlyWithASelectedPodcast() {
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.nj1015.BROADCAST_PLAYER_PLAY");
        assertNull(shadowOf(app).getNextStartedService());

        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(new Podcast("p1", "http://localhost/p1.mp3", "Episode 1")));
        app.setSelectedPodcastURL("http://localhost/p1.mp3");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.nj1015.BROADCAST_PLAYER_STOP");
        assertStarted(PodcastService.class, "com.quarotor.nj1015.ACTION_PLAYER_STOP");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.nj1015.BROADCAST_PLAYER_PLAY");
        assertStarted(PodcastService.class, "com.quarotor.nj1015.ACTION_PLAYER_PLAY");
        assertEquals(List.of("podcast Bundle[{action=pause, podcast=Episode 1}]",
                "audio_pause Bundle[{source=lock screen, podcast=Episode 1}]",
                "podcast Bundle[{action=play, podcast=Episode 1}]",
                "audio_playback Bundle[{source=lock screen, podcast=Episode 1}]"), analytics());
    }
}
