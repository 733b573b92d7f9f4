/*
 * A Realm-stored podcast episode. Its id is its Android Auto media id, its URL is what selection
 * and playback match on, and its title is shown and logged.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {
    private String podcastId;
    private String podcastURL;
    private String title;

    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
