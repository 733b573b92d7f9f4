package com.quarotor.branded.service;

import static com.quarotor.branded.service.AndroidAutoServiceTest.callback;
import static com.quarotor.branded.service.AndroidAutoServiceTest.connect;
import static com.quarotor.branded.service.AndroidAutoServiceTest.idle;
import static com.quarotor.branded.service.AndroidAutoServiceTest.installMultiStationBuild;
import static com.quarotor.branded.service.AndroidAutoServiceTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.receiver.ReceiversTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String ACTION = "com.quarotor.nj1015.ACTION_PLAYER_";
    private final BrandedApplication app = BrandedApplication.getContext();
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(45000, 0));
        store(new PodcastPlaylist("pl1", "Shows", new Podcast("a", "http://localhost/a.mp3", "A"), new Podcast("b", "http://localhost/b.mp3", "B")));
        connect(app);
        session = callback(app);
        shadowOf(app).clearStartedServices();
    }

    /** The service and action of the next started command, or "none". */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? "none" : intent.getComponent().getShortClassName() + " " + intent.getAction().replace(ACTION, "");
    }

    private <T extends AndroidAutoService> T run(ServiceController<T> service, String action) {
        service.withIntent(new Intent(ACTION + action)).startCommand(0, 0);
        idle();
        return service.get();
    }

    private int state() {
        return app.getmSession().getController().getPlaybackState().getState();
    }

    /** Sends the foreground notification's one action, returns the command its receiver started. */
    private String notificationAction(AndroidAutoService service) throws Exception {
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        return started();
    }

    private void setPlayer(BrandedApplication.PlayerType player, boolean playing) {
        app.setCurrentPlayer(player);
        app.setPlaying(playing);
        app.setPodcastPlaying(playing);
    }

    private boolean press(int keyAction, int keyCode) {
        return session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode)));
    }

    @Test
    public void playFromMediaIdStartsThePodcastTheStreamOrNothing() {
        session.onPlayFromMediaId("b", null);
        assertEquals("http://localhost/b.mp3", app.getSelectedPodcast().getPodcastURL());
        assertEquals(".service.PodcastService PLAY_REMOTE", started());
        session.onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals(".service.StreamService PLAY", started());
        session.onPlayFromMediaId("unknown", null);
        assertEquals("none", started());
    }

    @Test
    public void playFromMediaIdInTheMultiStationBuildPlaysTheStationsStream() throws Exception {
        installMultiStationBuild(app);
        store(new Station("s1", "WNEW", "New York", "Rock", "http://localhost/s1", true));
        session.onPlayFromMediaId("s1", null);
        assertEquals(".service.StreamService PLAY", started());
        StreamService service = run(Robolectric.buildService(StreamService.class).create(), "PLAY");
        assertEquals(DataSource.toDataSource("http://localhost/s1"), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void streamServicePlaysAndStopsTheLiveStream() throws Exception {
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();
        ShadowMediaPlayer player = shadowOf(run(service, "PLAY").mediaPlayer);
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertTrue(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(".service.StreamService STOP", notificationAction(service.get()));

        assertNull(run(service, "STOP").mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertEquals(".service.StreamService PLAY", notificationAction(service.get()));
    }

    @Test
    public void podcastServicePlaysPausesResumesAndJumpsWithinTheEpisode() throws Exception {
        app.setSelectedPodcastURL("http://localhost/a.mp3");
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class).create();
        ShadowMediaPlayer player = shadowOf(run(service, "PLAY_REMOTE").mediaPlayer);
        assertEquals(DataSource.toDataSource("http://localhost/a.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertTrue(app.isPodcastPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        run(service, "FORWARD");
        assertEquals(30000, player.getCurrentPositionRaw());
        run(service, "FORWARD");
        assertEquals(45000, player.getCurrentPositionRaw());
        run(service, "STOP");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(app.isPodcastPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        run(service, "BACKWARD");
        assertEquals(15000, player.getCurrentPositionRaw());
        run(service, "BACKWARD");
        assertEquals(0, player.getCurrentPositionRaw());
        run(service, "FORWARD");
        run(service, "PLAY");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(30000, player.getCurrentPositionRaw());
        assertTrue(app.isPodcastPlaying());
        assertEquals(".service.PodcastService STOP", notificationAction(service.get()));
    }

    @Test
    public void transportControlsResumeAndStopTheCurrentPlayerAndLogOnlyInTheCar() {
        session.onPlay();
        assertEquals(".service.StreamService PLAY", started());
        setPlayer(BrandedApplication.PlayerType.PODCASTS, false);
        session.onPlayFromSearch("news", null);
        assertEquals(".service.PodcastService PLAY", started());
        session.onPause();
        session.onStop();
        assertEquals("none", started());
        assertEquals(List.of(), ReceiversTest.analytics());

        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        setPlayer(BrandedApplication.PlayerType.PODCASTS, true);
        session.onPause();
        assertEquals(".service.PodcastService STOP", started());
        setPlayer(BrandedApplication.PlayerType.LISTENLIVE, true);
        session.onStop();
        assertEquals(".service.StreamService STOP", started());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=android auto}]",
                "streaming_player Bundle[{action=pause, source=android auto}]"), ReceiversTest.analytics());
    }

    @Test
    public void jumpCustomActionsReachPodcastService() {
        session.onCustomAction("jumpBack30", null);
        assertEquals(".service.PodcastService BACKWARD", started());
        session.onCustomAction("jumpForward30", null);
        assertEquals(".service.PodcastService FORWARD", started());
    }

    @Test
    public void mediaButtonsStopToggleAndResume() {
        setPlayer(BrandedApplication.PlayerType.LISTENLIVE, true);
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(".service.StreamService STOP", started());
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(".service.StreamService STOP", started());
        app.setPlaying(false);
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(".service.StreamService PLAY", started());
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(".service.StreamService PLAY", started());
        assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("none", started());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), ReceiversTest.analytics());
    }
}
