/*
 * Keeps process-wide playback state in the one Application object, which static code reaches
 * through getContext once onCreate has run. StreamService, PodcastService and the Android Auto
 * code read and write the current player, the two playing flags and the shared media session here.
 * Because of this, a service instance created later sees the session and flags that an earlier one
 * left. The selected podcast is held only as its URL and is looked up in Realm on every request.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds the app-wide player state: which player is current, whether each plays, the one media session
 * shared by every service instance, and the selected podcast.
 */
public class BrandedApplication extends Application {
    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication context;

    /**
     * Decides which service later transport controls and media buttons are routed to; it stays
     * null until a service first sets it.
     */
    private PlayerType currentPlayer;
    /**
     * Flag for the live stream only. PodcastService keeps its own flag in podcastPlaying, so the
     * two are set and read independently.
     */
    private boolean playing;
    private boolean podcastPlaying;
    private MediaSessionCompat mSession;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything calls getContext, because Utility, StationManager and the
        // services all go through it.
        context = this;
        // Realm has to be initialised before any getDefaultInstance call, including the ones in
        // getSelectedPodcast and StationManager.
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /**
     * The stored podcast whose podcastURL is the selected URL, else null.
     */
    public Podcast getSelectedPodcast() {
        // The query runs on each call rather than being cached, so a podcast stored after
        // setSelectedPodcastURL is still found.
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
