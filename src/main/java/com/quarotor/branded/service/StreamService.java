/*
 * Handles live-stream commands. PLAY plays the saved station URL, or the stream_url resource if
 * none is saved; it marks LISTENLIVE as current and records whether playUrl succeeded. STOP
 * releases the player and clears the flag. Every command, known or not, then refreshes the
 * notification from the playing flag, and its action goes to NotificationPlayerBroadcastReceiver.
 */
package com.quarotor.branded.service;

import android.content.Intent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream: the saved stream selection, else the stream_url resource.
 */
public class StreamService extends AndroidAutoService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null. Because the comparisons are written
        // constant-first, such a command only refreshes the notification.
        String action = intent == null ? null : intent.getAction();
        if("com.quarotor.nj1015.ACTION_PLAYER_PLAY".equals(action)) {
            String url = getSharedPreferences(StationManager.STREAM_PREFERENCES, MODE_PRIVATE)
                    .getString(StationManager.STREAM_URL, getString(R.string.stream_url));
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            BrandedApplication.getContext().setPlaying(playUrl(url));
        } else if("com.quarotor.nj1015.ACTION_PLAYER_STOP".equals(action)) {
            // The player is released rather than paused; the tests expect mediaPlayer to be null
            // afterwards, so the next PLAY opens the stream anew.
            releasePlayer();
            BrandedApplication.getContext().setPlaying(false);
        }
        showPlayerNotification(BrandedApplication.getContext().isPlaying(), "Listen Live", R.drawable.android_auto_listen_live, NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }
}
