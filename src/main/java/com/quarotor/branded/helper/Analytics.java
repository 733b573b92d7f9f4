/*
 * Logs player and podcast events to FirebaseAnalytics. Each method packs string parameters into a
 * Bundle and logs it under a fixed or derived event name. The tests read each event back as one
 * line, such as "podcast Bundle[{action=play, podcast=A}]". getInstance creates one shared
 * instance lazily, and the context passed to it is not kept.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import java.util.Locale;

/**
 * Logs player and podcast events to Firebase Analytics, one event per call.
 */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    public static Analytics getInstance(Context context) {
        if(instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // The podcast must be non-null, because its title is read directly; the playlist parameter
        // alone is optional.
        params.putString("podcast", podcast.getTitle());
        if(playlist != null) {
            params.putString("playlist", playlist.getTitle());
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        params.putString("source", source);
        params.putString("podcast", podcast.getTitle());
        // The event name comes from the enum constant: AUDIO_PAUSE becomes "audio_pause".
        // Locale.US keeps the lower-casing the same whatever the device locale is.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.US), params);
    }
}
