/*
 * A Realm-stored playlist that keeps its podcasts in order in a RealmList. Its playlistId is the
 * browse id whose children are those podcasts.
 */
package com.quarotor.branded.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;
    private RealmList<Podcast> podcasts = new RealmList<>();

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String playlistId, String title, Podcast... podcasts) {
        this.playlistId = playlistId;
        this.title = title;
        // The varargs order is kept, and Android Auto lists the podcasts in that order. Passing no
        // podcasts gives an empty playlist that is still listed.
        this.podcasts.addAll(java.util.Arrays.asList(podcasts));
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }

    public RealmList<Podcast> getPodcasts() {
        return podcasts;
    }
}
