/*
 * Robolectric tests that drive AndroidAutoService, StreamService and PodcastService together, as
 * Android Auto, the notification receivers and media buttons would. setUp gives each test a
 * created AndroidAutoService, a browser connected to it, and the callback of the app's shared
 * session, with the started-service records cleared. Commands never run by themselves: a test
 * takes the next started intent with started() or run(), and run() delivers it to a service
 * controller. Analytics are read back from FirebaseAnalytics log lines. idle() must follow any
 * step whose effects are posted to the main looper.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {
    /**
     * This prefix is stripped, so started() reports actions as short names such as "PLAY".
     */
    private static final String PLAYER = "com.quarotor.nj1015.ACTION_PLAYER_";
    /**
     * Set by BrandedApplication.onCreate, which Robolectric runs before each test.
     */
    private final BrandedApplication app = BrandedApplication.getContext();
    private ServiceController<AndroidAutoService> autoService;
    private MediaBrowserCompat browser;
    private MediaSessionCompat.Callback session;

    static void idle() {
        // Runs everything queued on the main looper: binder connection steps, broadcasts,
        // subscription results and session updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects a browser to AndroidAutoService as Android Auto does. */
    static MediaBrowserCompat connect(BrandedApplication app, AndroidAutoService service) {
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        // Robolectric binds nothing by itself. This registers the binder that onBind returns for
        // SERVICE_INTERFACE, the intent a MediaBrowser binds with.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        // connect is asynchronous; the idle below finishes it, so getRoot and getSessionToken are
        // valid on return.
        browser.connect();
        idle();
        return browser;
    }

    /** The children of parentId, each as "id title flags". */
    static List<String> children(MediaBrowserCompat browser, String parentId) {
        List<String> items = new ArrayList<>();
        // onChildrenLoaded runs during the idle below and fills the list that is returned.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for(MediaBrowserCompat.MediaItem item : children) {
                    items.add(item.getMediaId() + " " + item.getDescription().getTitle() + " " + item.getFlags());
                }
            }
        });
        idle();
        // Unsubscribing keeps this callback from adding to the returned list if the same parent is
        // browsed again.
        browser.unsubscribe(parentId);
        return items;
    }

    /**
     * The session's callback. Under Robolectric no media controller reaches a session, so it is
     * called as the platform does for a controller's command.
     */
    static MediaSessionCompat.Callback callback(BrandedApplication app) throws ReflectiveOperationException {
        // Reads the session's private implementation field and its getCallback method by
        // reflection; if those library internals change, this throws ReflectiveOperationException.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method getCallback = impl.getType().getMethod("getCallback");
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(impl.get(app.getmSession()));
    }

    static void store(RealmObject... objects) {
        // All objects are copied in one transaction, so a test's data appears at once.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for(RealmObject object : objects) {
                realm.copyToRealm(object);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 45000 ms duration and prepares with no delay, so forward
        // jumps are clamped at 45000.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(45000, 0));
        autoService = Robolectric.buildService(AndroidAutoService.class).create();
        browser = connect(app, autoService.get());
        session = callback(app);
        // Services started during setup are cleared, so started() sees only the test's own
        // commands.
        shadowOf(app).clearStartedServices();
    }

    private void storePodcasts() {
        // pl2 is stored before pl1, and pl1 has no podcasts; the tree test still expects Alpha
        // before Zeta and lists the empty playlist.
        store(new PodcastPlaylist("pl2", "Zeta", new Podcast("a", "http://localhost/a.mp3", "A"), new Podcast("b", "http://localhost/b.mp3", "B")),
                new PodcastPlaylist("pl1", "Alpha"));
    }

    /** The service and action of the next started command, or "none". */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService consumes the intent, so each call reports the next command. The
        // short class name is relative to the package, for example ".service.StreamService".
        return intent == null ? "none" : intent.getComponent().getShortClassName() + " " + intent.getAction().replace(PLAYER, "");
    }

    /** Checks the next started command and runs it in the service. */
    private <T extends AndroidAutoService> T run(ServiceController<T> service, String command) {
        // The intent is peeked first because started() consumes it and the intent is still needed
        // for delivery.
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(command, started());
        // Delivers the command as onStartCommand with flags 0 and startId 0; the idle after it
        // lets posted session and notification updates land.
        service.withIntent(intent).startCommand(0, 0);
        idle();
        return service.get();
    }

    private List<String> analytics() {
        // Each logged event appears here as one message, "name Bundle[{...}]", in the order it was
        // logged.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private void broadcast(Class<? extends BroadcastReceiver> receiver, String action) {
        // setClass makes the broadcast explicit, so only the given receiver handles the action,
        // which is prefixed with "com.quarotor.nj1015.BROADCAST_PLAYER_".
        app.sendBroadcast(new Intent("com.quarotor.nj1015.BROADCAST_PLAYER_" + action).setClass(app, receiver));
        idle();
    }

    /** Sends the foreground notification's one action, returns the command its receiver started. */
    private String notificationAction(AndroidAutoService service) throws Exception {
        // The foreground notification carries a single action. Sending its PendingIntent
        // broadcasts to the receiver, which in turn starts a service command.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        return started();
    }

    private int state() {
        // Read through a controller of the shared session, the same state Android Auto would see.
        return app.getmSession().getController().getPlaybackState().getState();
    }

    /** Sends a jump custom action, runs the command it started, returns the new position. */
    private int jump(ServiceController<PodcastService> service, String customAction, String command) {
        // The custom action starts a command, which run() checks and delivers; the new position is
        // then read straight from the shadow player.
        session.onCustomAction(customAction, null);
        return shadowOf(run(service, ".service.PodcastService " + command).mediaPlayer).getCurrentPositionRaw();
    }

    /**
     * Both flags are set together, so whichever player is current reads the given state.
     */
    private void setPlayer(BrandedApplication.PlayerType player, boolean playing) {
        app.setCurrentPlayer(player);
        app.setPlaying(playing);
        app.setPodcastPlaying(playing);
    }

    private boolean press(int keyAction, int keyCode) {
        // The KeyEvent is wrapped in an ACTION_MEDIA_BUTTON intent, the form in which the platform
        // hands media buttons to a session.
        return session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode)));
    }

    @Test
    public void streamReceiverSendsStopAndPlayToStreamService() {
        // STOP starts a StreamService STOP and logs a pause with source "lock screen". The unknown
        // action OTHER starts nothing and logs nothing.
        broadcast(NotificationPlayerBroadcastReceiver.class, "STOP");
        assertEquals(".service.StreamService STOP", started());
        broadcast(NotificationPlayerBroadcastReceiver.class, "PLAY");
        assertEquals(".service.StreamService PLAY", started());
        broadcast(NotificationPlayerBroadcastReceiver.class, "OTHER");
        assertEquals("none", started());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), analytics());
    }

    @Test
    public void podcastReceiverSendsStopAndPlayToPodcastServiceOnlyWithASelectedPodcast() {
        // With no podcast selected, PLAY starts nothing and logs nothing.
        storePodcasts();
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY");
        assertEquals("none", started());
        app.setSelectedPodcastURL("http://localhost/a.mp3");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "STOP");
        assertEquals(".service.PodcastService STOP", started());
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY");
        assertEquals(".service.PodcastService PLAY", started());
        // Each podcast action logs two events: a "podcast" event with the action and an audio
        // player event named after the enum.
        assertEquals(List.of("podcast Bundle[{action=pause, podcast=A}]", "audio_pause Bundle[{source=lock screen, podcast=A}]",
                "podcast Bundle[{action=play, podcast=A}]", "audio_playback Bundle[{source=lock screen, podcast=A}]"), analytics());
    }

    @Test
    public void connectionGivesTheRootAndEveryInstanceSharesTheOneSession() {
        // The root id is fixed. The browser's token is the app's session token, and a
        // StreamService created later holds the very same session object.
        assertEquals("rootMediaId", browser.getRoot());
        assertEquals(app.getmSession().getSessionToken(), browser.getSessionToken());
        assertSame(app.getmSession(), Robolectric.buildService(StreamService.class).create().get().mSession);
    }

    @Test
    public void singleStationTreeListsListenLiveAndThePlaylistsPodcasts() {
        // With no playlists, the root lists only Listen Live as playable (flag 2). The Podcasts
        // folder appears once any playlist is stored, and the empty playlist Alpha is still
        // listed.
        assertEquals(List.of("listenLiveMediaId Listen Live 2"), children(browser, "rootMediaId"));
        storePodcasts();
        assertEquals(List.of("listenLiveMediaId Listen Live 2", "podcastsMediaId Podcasts 1"), children(browser, "rootMediaId"));
        assertEquals(List.of("pl1 Alpha 1", "pl2 Zeta 1"), children(browser, "podcastsMediaId"));
        assertEquals(List.of("a A 2", "b B 2"), children(browser, "pl2"));
    }

    @Test
    public void multiStationTreeListsMarketsGenresFavoritesAndPlaysAStation() throws Exception {
        // Reinstalling the package info with radiopup set to true makes Utility.isRadiopup return
        // true, which switches the root to the market, genre and favorites folders.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("radiopup", true);
        shadowOf(app.getPackageManager()).installPackage(info);
        store(new Station("s1", "WNEW", "New York", "Rock", "http://localhost/s1", true),
                new Station("s2", "KLAX", "Los Angeles", "Jazz", "http://localhost/s2", false),
                new Station("s3", "WJZZ", "New York", "Jazz", "http://localhost/s3", true));
        assertEquals(List.of("marketsMediaId Browse A-Z 1", "genresMediaId Genres 1", "favoritesMediaId Favorites 1"), children(browser, "rootMediaId"));
        assertEquals(List.of("Los Angeles Los Angeles 1", "New York New York 1"), children(browser, "marketsMediaId"));
        assertEquals(List.of("Jazz Jazz 1", "Rock Rock 1"), children(browser, "genresMediaId"));
        // The New York folder is sorted by station name, so WJZZ (s3) comes before WNEW (s1).
        assertEquals(List.of("s3 WJZZ 2", "s1 WNEW 2"), children(browser, "New York"));
        // A folder id matches genre as well as market, so Jazz lists KLAX from Los Angeles and
        // WJZZ from New York.
        assertEquals(List.of("s2 KLAX 2", "s3 WJZZ 2"), children(browser, "Jazz"));
        assertEquals(List.of("s3 WJZZ 2", "s1 WNEW 2"), children(browser, "favoritesMediaId"));

        // Playing a station key saves its URL and starts StreamService PLAY, which then opens s2's
        // URL rather than the default resource.
        session.onPlayFromMediaId("s2", null);
        StreamService service = run(Robolectric.buildService(StreamService.class).create(), ".service.StreamService PLAY");
        assertEquals(DataSource.toDataSource("http://localhost/s2"), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void playFromMediaIdStartsThePodcastTheStreamOrNothing() {
        storePodcasts();
        // A podcast id selects that podcast and starts PLAY_REMOTE; listenLiveMediaId starts the
        // stream; an unknown id starts nothing.
        session.onPlayFromMediaId("b", null);
        assertEquals("http://localhost/b.mp3", app.getSelectedPodcast().getPodcastURL());
        assertEquals(".service.PodcastService PLAY_REMOTE", started());
        session.onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals(".service.StreamService PLAY", started());
        session.onPlayFromMediaId("unknown", null);
        assertEquals("none", started());
    }

    @Test
    public void streamServicePlaysAndStopsTheLiveStream() throws Exception {
        // No current player has been set yet, so onPlay starts the live stream.
        session.onPlay();
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();
        ShadowMediaPlayer player = shadowOf(run(service, ".service.StreamService PLAY").mediaPlayer);
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertTrue(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // While playing, the notification's action is STOP; after stopping, it is PLAY.
        assertEquals(".service.StreamService STOP", notificationAction(service.get()));

        session.onStop();
        // STOP releases the player: the service's mediaPlayer becomes null and the old shadow
        // player ends in END.
        assertNull(run(service, ".service.StreamService STOP").mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertEquals(".service.StreamService PLAY", notificationAction(service.get()));
    }

    @Test
    public void podcastServicePlaysPausesResumesAndJumpsWithinTheEpisode() throws Exception {
        storePodcasts();
        session.onPlayFromMediaId("a", null);
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class).create();
        ShadowMediaPlayer player = shadowOf(run(service, ".service.PodcastService PLAY_REMOTE").mediaPlayer);
        assertEquals(DataSource.toDataSource("http://localhost/a.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertTrue(app.isPodcastPlaying());

        // Starting at 0: 0 + 30000 = 30000, then 30000 + 30000 = 60000, which is clamped to the
        // 45000 duration.
        assertEquals(30000, jump(service, "jumpForward30", "FORWARD"));
        assertEquals(45000, jump(service, "jumpForward30", "FORWARD"));
        // With PODCASTS current, onPause starts STOP, which pauses the player but keeps it.
        session.onPause();
        run(service, ".service.PodcastService STOP");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(app.isPodcastPlaying());
        // Jumps still work while paused: 45000 - 30000 = 15000, then 15000 - 30000 is clamped to
        // 0.
        assertEquals(15000, jump(service, "jumpBack30", "BACKWARD"));
        assertEquals(0, jump(service, "jumpBack30", "BACKWARD"));
        session.onPlay();
        // Because the player exists, PLAY resumes it instead of reloading the episode.
        run(service, ".service.PodcastService PLAY");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(app.isPodcastPlaying());
        assertEquals(".service.PodcastService STOP", notificationAction(service.get()));
    }

    @Test
    public void transportControlsResumeAndStopTheCurrentPlayerAndLogOnlyInTheCar() {
        // Outside car mode, onPlayFromSearch resumes the current player with PLAY. With the flags
        // false, onPause and onStop start nothing, and no analytics are logged.
        setPlayer(BrandedApplication.PlayerType.PODCASTS, false);
        session.onPlayFromSearch("news", null);
        assertEquals(".service.PodcastService PLAY", started());
        session.onPause();
        session.onStop();
        assertEquals("none", started());
        assertEquals(List.of(), analytics());

        // In car mode the same transport controls log their events with source "android auto".
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        setPlayer(BrandedApplication.PlayerType.LISTENLIVE, true);
        session.onPause();
        assertEquals(".service.StreamService STOP", started());
        session.onPlay();
        assertEquals(".service.StreamService PLAY", started());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=android auto}]",
                "streaming_player Bundle[{action=play, source=android auto}]"), analytics());
    }

    @Test
    public void mediaButtonsStopToggleAndResume() {
        setPlayer(BrandedApplication.PlayerType.LISTENLIVE, true);
        // STOP is always sent to the current player, and the handled key returns true.
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals(".service.StreamService STOP", started());
        // PLAY_PAUSE toggles on the playing flag: true gives STOP, false gives PLAY.
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(".service.StreamService STOP", started());
        app.setPlaying(false);
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(".service.StreamService PLAY", started());
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(".service.StreamService PLAY", started());
        // A key-up event and the NEXT key are not handled: they return false and start nothing.
        assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("none", started());
        // Four commands were started above, but only two events are logged, each with source "lock
        // screen".
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), analytics());
    }

    @Test
    public void mediaButtonReceiverConsumesOrderedBroadcastsWhileTheServiceLives() {
        List<Intent> later = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -1 is below the default of 0, so in an ordered broadcast this receiver runs
        // after any receiver with the default priority.
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        app.sendOrderedBroadcast(button, null);
        idle();
        // While AndroidAutoService lives, something ahead of this receiver consumes the button
        // broadcast, so this receiver never gets it.
        assertEquals(0, later.size());
        autoService.destroy();
        app.sendOrderedBroadcast(button, null);
        idle();
        // After the service is destroyed, the same broadcast reaches this receiver.
        assertEquals(1, later.size());
    }
}
