/*
 * A Realm row for one station of the multi-station build. key is its playable media id and the
 * lookup key for saveStreamUrl. market and genre name the folders it appears under, and streamUrl
 * is what StreamService plays.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Station extends RealmObject {
    private String key;
    private String name;
    private String market;
    private String genre;
    private String streamUrl;
    /**
     * There is no getter for this flag; StationManager reads it only through Realm queries on the
     * field name "favorite".
     */
    private boolean favorite;

    public Station() {
    }

    public Station(String key, String name, String market, String genre, String streamUrl, boolean favorite) {
        this.key = key;
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamUrl = streamUrl;
        this.favorite = favorite;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
