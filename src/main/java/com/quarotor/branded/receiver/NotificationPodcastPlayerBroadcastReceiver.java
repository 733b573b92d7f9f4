/*
 * Forwards the podcast notification's stop and play broadcasts to PodcastService as start commands
 * with the matching player action, but only while the application reports a selected podcast. Each
 * forwarded command is logged twice: once as a podcast event carrying that podcast, and once as a
 * podcast player event with source "lock screen". Any other action, or no selected podcast, does
 * nothing at all.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null) {
            if(intent != null) {
                if(intent.getAction().equals("com.quarotor.nj1015.BROADCAST_PLAYER_STOP")) {
                    // With no selected podcast the broadcast is dropped before the service is
                    // started or anything is logged, so both analytics calls below can pass the
                    // podcast without a null check.
                    if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                        Intent newIntent = new Intent(context, PodcastService.class);
                        newIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_STOP");
                        ContextCompat.startForegroundService(context, newIntent);

                        // The podcast event takes a plain "pause" or "play" string, while the
                        // player event takes the enum, AUDIO_PAUSE here and AUDIO_PLAYBACK for
                        // play; the third argument of the podcast event is left null.
                        Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                        Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                    }
                } else if(intent.getAction().equals("com.quarotor.nj1015.BROADCAST_PLAYER_PLAY")) {
                    // Same guard as the stop branch: play does nothing unless a podcast is already
                    // selected.
                    if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                        Intent newIntent = new Intent(context, PodcastService.class);
                        newIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_PLAY");
                        // The action string matches the one StreamService is sent by the sibling
                        // receiver, so both services share one vocabulary of player commands.
                        ContextCompat.startForegroundService(context, newIntent);

                        Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                        Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                    }
                }
            }
        }
    }
}
