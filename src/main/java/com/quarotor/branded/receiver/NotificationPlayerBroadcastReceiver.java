/*
 * Forwards the notification's stop and play broadcasts to StreamService as start commands carrying
 * the matching player action, and logs each one as a lock screen pause or play streaming event.
 * Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null) {
            if(intent != null) {
                // These action strings are the ones AndroidAutoService.showPlayerNotification puts
                // on its single notification button, so both sides must stay identical or taps
                // will be silently ignored.
                if(intent.getAction().equals("com.quarotor.nj1015.BROADCAST_PLAYER_STOP")) {
                    Intent newIntent = new Intent(context, StreamService.class);
                    newIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_STOP");
                    // startForegroundService lets the command reach the service from the
                    // background; Android then requires the service to call startForeground soon
                    // after, which showPlayerNotification does.
                    ContextCompat.startForegroundService(context, newIntent);

                    // A stop is recorded as "pause", the same event name the session callbacks use
                    // for stop.
                    Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
                } else if(intent.getAction().equals("com.quarotor.nj1015.BROADCAST_PLAYER_PLAY")) {
                    Intent newIntent = new Intent(context, StreamService.class);
                    newIntent.setAction("com.quarotor.nj1015.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, newIntent);

                    Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
                }
            }
        }
    }
}
