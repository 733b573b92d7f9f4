package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    private final BrandedApplication app = BrandedApplication.getContext();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects a browser to AndroidAutoService as Android Auto does. */
    static MediaBrowserCompat connect(BrandedApplication app) {
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        return browser;
    }

    /** The children of parentId, each as "id title flags". */
    static List<String> children(MediaBrowserCompat browser, String parentId) {
        List<String> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for(MediaBrowserCompat.MediaItem item : children) {
                    items.add(item.getMediaId() + " " + item.getDescription().getTitle() + " " + item.getFlags());
                }
            }
        });
        idle();
        browser.unsubscribe(parentId);
        return items;
    }

    /**
     * The session's callback. Under Robolectric no media controller reaches a session, so tests call
     * it as the platform does for a controller's command.
     */
    static MediaSessionCompat.Callback callback(BrandedApplication app) throws ReflectiveOperationException {
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method getCallback = impl.getType().getMethod("getCallback");
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(impl.get(app.getmSession()));
    }

    static void store(Object... objects) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for(Object object : objects) {
                realm.copyToRealm((io.realm.RealmObject) object);
            }
        });
    }

    static void installMultiStationBuild(BrandedApplication app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("radiopup", true);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void connectionGivesTheRootAndEveryInstanceSharesTheOneSession() {
        MediaBrowserCompat browser = connect(app);
        assertEquals("rootMediaId", browser.getRoot());
        StreamService streamService = Robolectric.buildService(StreamService.class).create().get();
        assertSame(app.getmSession(), streamService.mSession);
        assertEquals(app.getmSession().getSessionToken(), browser.getSessionToken());
    }

    @Test
    public void singleStationTreeListsListenLiveAndThePlaylistsPodcasts() {
        MediaBrowserCompat browser = connect(app);
        assertEquals(List.of("listenLiveMediaId Listen Live 2"), children(browser, "rootMediaId"));

        store(new PodcastPlaylist("pl2", "Zeta", new Podcast("a", "http://localhost/a.mp3", "A"), new Podcast("b", "http://localhost/b.mp3", "B")),
                new PodcastPlaylist("pl1", "Alpha"));
        assertEquals(List.of("listenLiveMediaId Listen Live 2", "podcastsMediaId Podcasts 1"), children(browser, "rootMediaId"));
        assertEquals(List.of("pl1 Alpha 1", "pl2 Zeta 1"), children(browser, "podcastsMediaId"));
        assertEquals(List.of("a A 2", "b B 2"), children(browser, "pl2"));
    }

    @Test
    public void multiStationTreeListsMarketsGenresAndFavorites() throws Exception {
        installMultiStationBuild(app);
        store(new Station("s1", "WNEW", "New York", "Rock", "http://localhost/s1", true),
                new Station("s2", "KLAX", "Los Angeles", "Jazz", "http://localhost/s2", false),
                new Station("s3", "WJZZ", "New York", "Jazz", "http://localhost/s3", true));
        MediaBrowserCompat browser = connect(app);
        assertEquals(List.of("marketsMediaId Browse A-Z 1", "genresMediaId Genres 1", "favoritesMediaId Favorites 1"), children(browser, "rootMediaId"));
        assertEquals(List.of("Los Angeles Los Angeles 1", "New York New York 1"), children(browser, "marketsMediaId"));
        assertEquals(List.of("Jazz Jazz 1", "Rock Rock 1"), children(browser, "genresMediaId"));
        assertEquals(List.of("s3 WJZZ 2", "s1 WNEW 2"), children(browser, "New York"));
        assertEquals(List.of("s2 KLAX 2", "s3 WJZZ 2"), children(browser, "Jazz"));
        assertEquals(List.of("s3 WJZZ 2", "s1 WNEW 2"), children(browser, "favoritesMediaId"));
    }
}
