/*
 * Turns stored Station rows into Android Auto browse items for the multi-station build. Market and
 * genre values become browsable folders whose media id is the value itself. A folder id, or the
 * favorites id, then expands into playable stations keyed by Station.key. Each generator fills the
 * caller's list and then calls result.sendResult itself, so callers must not send again.
 * saveStreamUrl stores the chosen station's stream URL under STREAM_URL in the STREAM_PREFERENCES
 * file, and StreamService reads it on its next PLAY.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Browse items of the multi-station build, and the saved stream selection that StreamService plays.
 */
public class StationManager {
    public static final String STREAM_PREFERENCES = "stream";
    public static final String STREAM_URL = "streamUrl";

    public static void generateAndroidAutoMarketItems(Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        // Both folder kinds share one generator and differ only in the getter that picks each
        // station's folder name.
        generateAndroidAutoFolderItems(result, mediaItems, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        generateAndroidAutoFolderItems(result, mediaItems, Station::getGenre);
    }

    // The distinct names, A-Z, as browsable items whose id is the name.
    private static void generateAndroidAutoFolderItems(Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems, Function<Station, String> folder) {
        Realm realm = Realm.getDefaultInstance();
        // The TreeSet drops duplicate names and sorts them in String order. For example, markets
        // New York, Los Angeles, New York become Los Angeles, New York.
        TreeSet<String> names = new TreeSet<>();
        for(Station station : realm.where(Station.class).findAll()) {
            names.add(folder.apply(station));
        }
        // The names are already plain Strings, so the realm can be closed before the items are
        // built.
        realm.close();

        for(String name : names) {
            // The folder's media id is its name, which generateAndroidAutoStationItems later
            // matches against market or genre.
            mediaItems.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(name).setTitle(name).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoStationItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        RealmQuery<Station> query = realm.where(Station.class);
        // The favorites id selects stations flagged favorite. Any other id matches market or
        // genre, so "Jazz" lists every station whose genre is Jazz, whatever its market.
        if(parentMediaId.equals(AndroidAutoService.FAVORITES_MEDIA_ID)) {
            query.equalTo("favorite", true);
        } else {
            query.equalTo("market", parentMediaId).or().equalTo("genre", parentMediaId);
        }
        // Stations are sorted by name, so in the New York folder WJZZ comes before WNEW.
        for(Station station : query.findAll().sort("name", Sort.ASCENDING)) {
            mediaItems.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(station.getKey()).setTitle(station.getName()).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        // The realm is owned by the caller but closed here, so the caller must not use it after
        // this call.
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * The stream URL of the station with this key becomes the saved stream selection. An unknown key
     * changes nothing.
     */
    public static void saveStreamUrl(String key) {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("key", key).findFirst();
        realm.close();
        // apply writes in the background, but SharedPreferences updates its in-memory copy at
        // once, so a StreamService PLAY started right after this call reads the new URL.
        if(station != null) {
            BrandedApplication.getContext().getSharedPreferences(STREAM_PREFERENCES, Context.MODE_PRIVATE).edit().putString(STREAM_URL, station.getStreamUrl()).apply();
        }
    }
}
