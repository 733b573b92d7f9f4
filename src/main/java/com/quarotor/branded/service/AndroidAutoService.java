/*
 * Serves a browsable media tree to Android Auto and other media browser clients, and turns
 * commands from one media session into start intents for StreamService (live stream) or
 * PodcastService. onCreate takes the session stored in BrandedApplication, or creates and stores
 * one, then publishes its token and registers the media button receiver; onDestroy undoes the
 * registration and frees the player. onLoadChildren builds a different tree depending on
 * Utility.isRadiopup(): station folders (A-Z, genres, favorites) in one build, and Listen Live
 * plus podcast playlists in the other. The protected helpers share mediaPlayer and mSession with
 * subclasses, and they keep the session's playback state and the foreground notification in step
 * with playback.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * onGetRoot hands out this id, and onLoadChildren compares parentMediaId against these
     * constants; any id that matches none of them is passed on unchanged to StationManager or
     * PodcastService.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * Custom action names matched in onCustomAction, which forwards them to PodcastService as its
     * backward and forward actions.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    protected MediaControllerCompat mController;
    /**
     * May be the application-wide session rather than one made by this instance; see
     * setupMediaSession.
     */
    protected MediaSessionCompat mSession;
    /**
     * One receiver instance per service, registered in onCreate and unregistered in onDestroy, so
     * the pair must stay balanced.
     */
    private final MediaButtonIntentReceiver mediaButtonReceiver = new MediaButtonIntentReceiver();
    /**
     * The player of StreamService and PodcastService.
     */
    protected MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        // The superclass must be created before setSessionToken is called in setupMediaSession.
        super.onCreate();

        setupMediaSession();
        // RECEIVER_EXPORTED lets the system's media button broadcasts reach this dynamically
        // registered receiver.
        ContextCompat.registerReceiver(this, mediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and the player released, but the session stays stored in
        // BrandedApplication for the next instance to reuse.
        unregisterReceiver(mediaButtonReceiver);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The media button component and PendingIntent only take effect when a new session is built; a
     * reused session keeps the ones it was created with.
     */
    private void setupMediaSession() {
        ComponentName eventReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent buttonReceiverIntent = null;
        // FLAG_IMMUTABLE only exists from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            buttonReceiverIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            buttonReceiverIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        // The first service instance creates the session and stores it in the application; later
        // instances reuse it, and the setCallback call below then replaces the earlier callback
        // with this instance's.
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", eventReceiver, buttonReceiverIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // The controller is built on the same token, so it sees whatever state
        // toggleMediaPlaybackState sets.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Flags and activation come before the token is published, so clients connecting through
        // onGetRoot find a session that already takes media buttons and transport controls.
        mSession.setActive(true);
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(mMediaSessionCallback);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId,
        @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The root, A-Z and Genres branches close this instance before sending. The station and podcast branches
        // are given it along with result.
        Realm realm = Realm.getDefaultInstance();

        // In this build the root is three browsable folders and never lists stations directly;
        // every deeper level is built by StationManager.
        if(Utility.isRadiopup()) {
            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                mediaDescriptionBuilder.setMediaId(MARKETS_MEDIA_ID);
                mediaDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaDescriptionBuilder.setTitle("Browse A-Z");

                // FLAG_BROWSABLE makes the client call onLoadChildren again with MARKETS_MEDIA_ID,
                // which the branch below handles.
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                mediaDescriptionBuilder.setMediaId(GENRES_MEDIA_ID);
                mediaDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaDescriptionBuilder.setTitle("Genres");

                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                mediaDescriptionBuilder.setMediaId(FAVORITES_MEDIA_ID);
                mediaDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaDescriptionBuilder.setTitle("Favorites");

                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                realm.close();
                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(MARKETS_MEDIA_ID)) {
                realm.close();
                // result is handed on, so the reply for these folders is sent from StationManager
                // rather than here.
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            } else if (parentMediaId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            } else if (parentMediaId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and any unmatched id make the same call; only parentMediaId differs
                // between them.
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
        } else {

            // The playlist query runs on every request in this build. At root only its size
            // matters: with zero playlists the root holds just Listen Live, and with one or more
            // it also gets a Podcasts folder.
            RealmResults<PodcastPlaylist> allPlaylists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                mediaDescriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                mediaDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                mediaDescriptionBuilder.setTitle("Listen Live");

                // Listen Live is playable rather than browsable, so selecting it arrives at
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID, and playAndroidAuto starts
                // StreamService.
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                if(allPlaylists.size() > 0) {
                    mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                    mediaDescriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    mediaDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    mediaDescriptionBuilder.setTitle("Podcasts");

                    mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();
                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
                // The open realm and the sorted playlists go along with result, so PodcastService
                // builds the reply from these same live results.
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, allPlaylists, mediaItems, this);
            } else {
                // Any other id is passed to PodcastService as the parent whose podcasts should be
                // listed.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, this);
            }
        }
    }

    /**
     * Each transport callback maps to resumeAndroidAuto, stopAndroidAuto or playAndroidAuto, and
     * logs an "android auto" streaming event only when Utility.isCarUiMode holds.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
        new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                super.onPlay();

                System.out.println("PLAY");

                resumeAndroidAuto();

                if(Utility.isCarUiMode(AndroidAutoService.this)) {
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                }
            }

            @Override
            public void onPause() {
                super.onPause();

                System.out.println("PAUSE");

                stopAndroidAuto();

                if(Utility.isCarUiMode(AndroidAutoService.this)) {
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                }
            }

            @Override
            public void onStop() {
                super.onStop();

                System.out.println("STOP");

                // Stop does the same as pause and is logged as "pause".
                stopAndroidAuto();

                if(Utility.isCarUiMode(AndroidAutoService.this)) {
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);

                System.out.println("PLAY FROM MEDIA ID: " + mediaId);

                playAndroidAuto(mediaId);

                if(Utility.isCarUiMode(AndroidAutoService.this)) {
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                }
            }

            // The query and extras are not used; whichever player BrandedApplication marks as
            // current is simply resumed.
            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                super.onPlayFromSearch(query, extras);

                System.out.println("PLAY FROM SEARCH");

                resumeAndroidAuto();

                if(Utility.isCarUiMode(AndroidAutoService.this)) {
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                }
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);

                // Both jumps always go to PodcastService, whatever the current player is; action
                // names other than the two constants do nothing.
                if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                    Intent jumpBackwardIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    jumpBackwardIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_BACKWARD");
                    try {
                        // startForegroundService can throw, for example when Android refuses a
                        // foreground service start from the background; the exception is printed
                        // and the jump is dropped.
                        ContextCompat.startForegroundService(AndroidAutoService.this, jumpBackwardIntent);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                    Intent jumpForwardIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    jumpForwardIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_FORWARD");
                    try {
                        ContextCompat.startForegroundService(AndroidAutoService.this, jumpForwardIntent);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // This replaces the superclass's button handling: whenever false is returned, the
            // event is not passed to super, so keys not handled below do nothing here.
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (mSession == null) {
                    return false;
                }

                String intentAction = mediaButtonEvent.getAction();
                if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return false;
                }

                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return false;
                }

                int action = event.getAction();

                // Only key-down is acted on, so one press toggles once instead of once for down
                // and once for up.
                if (action == KeyEvent.ACTION_DOWN) {

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopAndroidAuto();
                            return true;
                        // The toggle chooses by BrandedApplication.isPlaying() and logs as "lock
                        // screen"; the pause, stop and play keys above and below act without
                        // logging.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if(BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumeAndroidAuto();
                            return true;
                    }


                }

                return false;
            }
        };

    /**
     * In the radiopup build every mediaId is treated as a station: its stream URL is saved through
     * StationManager and StreamService is told to play. In the other build, LISTEN_LIVE_MEDIA_ID
     * starts StreamService, and any other id is looked up as a podcastId.
     */
    private void playAndroidAuto(String mediaId) {
        if(Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);
            Intent startIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");

            Intent startIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            // findFirst returns null when no podcast has this id, and the selection is then left
            // unchanged.
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

            if(podcast != null) {
                // The URL string is read out before realm.close() below, since managed Realm
                // objects can't be read once their instance is closed.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                // The selection is checked again after setting the URL, and PodcastService is only
                // started with ACTION_PLAYER_PLAY_REMOTE when BrandedApplication then reports a
                // selected podcast.
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    startIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(this, startIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            realm.close();
        }
    }

    /**
     * No playing-state check: PODCASTS resumes PodcastService, and any other current player type,
     * including none, resumes StreamService.
     */
    private void resumeAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            startIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent startIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A stop is only sent to the service that is both current and playing; for example, with
     * PODCASTS current but not playing, no intent is sent at all.
     */
    private void stopAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            startIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent startIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The state offers a single action, pause while playing and play otherwise. Position is always
     * 0 and speed 1, and "not playing" is reported as STOPPED rather than PAUSED.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat newState;

        if(isPlaying) {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1) // speed
                    .build();
        } else {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1)
                    .build();
        }

        mSession.setPlaybackState(newState);
    }

    /**
     * Plays url from the start in a new player, which starts once prepared. False when the source
     * cannot be set.
     */
    protected boolean playUrl(String url) {
        // Any earlier player is freed first, so at most one MediaPlayer exists per service.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
        } catch(IOException e) {
            e.printStackTrace();
            // The half-built player is released, so mediaPlayer is null whenever false is
            // returned.
            releasePlayer();
            return false;
        }
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        // prepareAsync returns at once, so true only means the source was accepted; playback
        // begins later, in the prepared listener.
        mediaPlayer.prepareAsync();
        return true;
    }

    protected void releasePlayer() {
        // The null check and the reset to null make repeated calls harmless, e.g. playUrl followed
        // by onDestroy.
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Keeps the session's state in step and the player service in the foreground, with a
     * notification whose one action broadcasts stop (play once stopped) to the player's receiver.
     * The icon tells the players' notifications apart and is also their id.
     */
    protected void showPlayerNotification(boolean isPlaying, String title, int icon, Class<? extends BroadcastReceiver> receiver) {
        toggleMediaPlaybackState(isPlaying);
        // This runs on every call; creating a channel whose id already exists leaves that channel
        // in place.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("player", NotificationManagerCompat.IMPORTANCE_LOW).setName("Player").build());
        // An explicit intent to the given receiver class. For example, isPlaying true gives a
        // "Stop" button that broadcasts the stop action, which NotificationPlayerBroadcastReceiver
        // turns into a stop command for StreamService.
        Intent actionIntent = new Intent(this, receiver)
                .setAction(isPlaying ? "com.quarotor.nj1015.BROADCAST_PLAYER_STOP" : "com.quarotor.nj1015.BROADCAST_PLAYER_PLAY");
        // startForeground keeps the service in the foreground after a startForegroundService call.
        // The MediaStyle ties the notification to mSession, and setShowActionsInCompactView(0)
        // keeps the single action visible when the notification is collapsed.
        startForeground(icon, new NotificationCompat.Builder(this, "player")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, isPlaying ? "Stop" : "Play",
                        PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setStyle(new MediaStyle().setMediaSession(mSession.getSessionToken()).setShowActionsInCompactView(0))
                .build());
    }

    /**
     * Registered in onCreate for ACTION_MEDIA_BUTTON and named as the session's media button
     * component. It only prints the key action, then calls abortBroadcast, which stops an ordered
     * media button broadcast from going on to lower-priority receivers.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        public MediaButtonIntentReceiver() {
            super();
        }

        /**
         * Overwritten on each media button broadcast; only the latest key event is kept.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event == null) {
                return;
            }
            try {
                int action = event.getAction();

                System.out.println(action);
            } catch(Exception e) {

            }
            abortBroadcast();
        }
    }
}
