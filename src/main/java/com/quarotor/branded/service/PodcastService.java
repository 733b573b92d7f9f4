/*
 * Runs podcast commands against the mediaPlayer inherited from AndroidAutoService. Each command
 * reads the selected podcast and the current podcastPlaying flag and changes the player. It then
 * marks PODCASTS as the current player, stores the new flag and refreshes the notification, whose
 * action goes to NotificationPodcastPlayerBroadcastReceiver. The static helpers build the playlist
 * and podcast levels of the browse tree; each closes the Realm it was given and then sends the
 * result.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast: PLAY_REMOTE from the start, PLAY resumes, STOP pauses, BACKWARD and
 * FORWARD move 30 s within the episode. Also builds the podcast part of the Android Auto browse tree.
 */
public class PodcastService extends AndroidAutoService {
    private static final int JUMP_MILLISECONDS = 30000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes an empty action, which matches no case, so such a command only
        // refreshes the state and the notification.
        String action = intent == null ? "" : intent.getAction();
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // This is the starting value, so seeks and unknown actions keep the previous flag.
        boolean playing = BrandedApplication.getContext().isPodcastPlaying();

        // PLAY_REMOTE always loads the episode from the start. PLAY loads it only when there is no
        // player yet to resume.
        if(action.equals("com.quarotor.nj1015.ACTION_PLAYER_PLAY_REMOTE")
                || (action.equals("com.quarotor.nj1015.ACTION_PLAYER_PLAY") && mediaPlayer == null)) {
            // With no podcast selected, nothing is loaded and playing becomes false; otherwise the
            // flag is whatever playUrl returns.
            playing = podcast != null && playUrl(podcast.getPodcastURL());
        } else if(mediaPlayer != null) {
            // These actions need an existing player; with mediaPlayer null they are ignored.
            switch(action) {
                case "com.quarotor.nj1015.ACTION_PLAYER_PLAY":
                    mediaPlayer.start();
                    playing = true;
                    break;
                case "com.quarotor.nj1015.ACTION_PLAYER_STOP":
                    mediaPlayer.pause();
                    playing = false;
                    break;
                case "com.quarotor.nj1015.ACTION_PLAYER_BACKWARD":
                    // Clamped at 0: a position of 15000 minus 30000 seeks to 0, not -15000.
                    mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - JUMP_MILLISECONDS));
                    break;
                case "com.quarotor.nj1015.ACTION_PLAYER_FORWARD":
                    // Clamped at the duration: a position of 30000 plus 30000 in a 45000 ms
                    // episode seeks to 45000.
                    mediaPlayer.seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + JUMP_MILLISECONDS));
                    break;
            }
        }

        // Set even when nothing played, so that later transport controls are routed to
        // PodcastService.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPodcastPlaying(playing);
        showPlayerNotification(playing, podcast == null ? null : podcast.getTitle(), R.drawable.android_auto_podcasts, NotificationPodcastPlayerBroadcastReceiver.class);
        // START_NOT_STICKY, so the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * The playlists as browsable items, id = playlistId. Closes realm, then sends the result.
     */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> allPlaylists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for(PodcastPlaylist playlist : allPlaylists) {
            // Items come in the order of allPlaylists; an empty playlist is still a folder.
            mediaItems.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(playlist.getPlaylistId()).setTitle(playlist.getTitle()).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * The podcasts of the playlist whose id is parentMediaId as playable items, id = podcastId.
     * Closes realm, then sends the result.
     */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // For an unknown id the empty list is still sent, so the browser gets no children instead
        // of waiting.
        PodcastPlaylist playlist = realm.where(PodcastPlaylist.class).equalTo("playlistId", parentMediaId).findFirst();
        if(playlist != null) {
            for(Podcast podcast : playlist.getPodcasts()) {
                mediaItems.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(podcast.getPodcastId()).setTitle(podcast.getTitle()).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        // The realm is owned by the caller but closed here, before sendResult.
        realm.close();
        result.sendResult(mediaItems);
    }
}
