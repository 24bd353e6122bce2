/*
 * Checks three background entry points. A Wi-Fi connectivity broadcast starts a sync, the sync
 * account is set to sync automatically, and the new-stories receiver posts a notice with a tap
 * intent. The connectivity test sets up a connected Wi-Fi network in the shadow
 * ConnectivityManager before it broadcasts.
 */
package com.lorvalor.rainbow.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Connectivity changes and new-stories notices reaching the app's manifest receivers. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends WithContentServer {
    @Test
    public void wifiConnectingStartsASync() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        app.mIsAppForeground = true;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi NetworkInfo is set both as the Wi-Fi entry and as the
        // active network, so either lookup reports Wi-Fi up.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The wait's boolean result is asserted, so a sync that never completes fails here instead
        // of passing silently.
        assertTrue(waitForStillClock(() -> synced(app)));
    }

    /**
     * A sync only counts as done when the /sections request was made and the topweb layout is
     * cached with at least one article. The request alone is not enough, since the layout may not
     * be stored yet.
     */
    private static boolean synced(RainbowApplication app) {
        SectionLayout top = app.getCacheManager().getLayout("topweb");
        return server.requests.contains("/sections") && top != null && !top.getArticles().isEmpty();
    }

    @Test
    public void theSyncAccountSyncsAutomatically() {
        com.lorvalor.rainbow.sync2.SyncerManager sync = RainbowApplication.getInstance().getSyncerManager();
        // Reads the ContentResolver's auto-sync flag for the manager's own account and authority.
        assertTrue(android.content.ContentResolver.getSyncAutomatically(sync.userAccount, sync.authority));
    }

    @Test
    public void newStoriesNoticeIsPosted() {
        RainbowApplication app = RainbowApplication.getInstance();
        // An empty Intent is enough for the receiver to post notification 2222, and that
        // notification must carry a content intent.
        new NewStoriesAvailableReceiver().onReceive(app, new Intent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(2222).contentIntent != null);
    }
}
