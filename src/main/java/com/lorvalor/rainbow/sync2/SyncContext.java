/*
 * Abstract source of everything a sync run needs: manifest URLs, timeouts, target directories,
 * cache, network, ads, paywall and image settings. Strategies reach it through
 * Syncer2.getSyncContext, so they stay unaware of the concrete application. RainbowSyncContext is
 * the implementation used by SyncerFactoryHelper.
 */
package com.lorvalor.rainbow.sync2;

import com.android.volley.Request;
import com.lorvalor.rainbow.IRainbowPaywallConnector;
import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.rainbow.network.CarouselUpdater;
import com.lorvalor.rainbow.network.HttpConnection;
import com.elberen.ad.module.adservice.AdService;

import java.io.File;
import java.util.List;

public abstract class SyncContext {


    /**
     * The main manifest location and a text-only alternative, each paired with its own timeout
     * below.
     */
    public abstract String getMainSuperManifestLocation();
    public abstract String getTextOnlySuperManifestLocation();

    public abstract String getHoroscopeLocation();

    public abstract long getManifestDownloadTimeOut();
    public abstract long getTextOnlySyncTimeOut();

    public abstract File getDrabeBexDir();
    public abstract File getZipDir();

    public abstract ICacheManager getCacheManager();
    public abstract boolean isPhone();
    public abstract boolean canDownloadImagesInBackground();
    public abstract Config getConfig();
    public abstract IRainbowPaywallConnector getPaywallConnector();
    public abstract int getAdOffset();
    public abstract int getAdFrequency();

    public abstract CarouselUpdater getCarouselUpdate();

    public abstract HttpConnection getConnection();

    /**
     * Storage for long values kept between sync runs.
     */
    public abstract LmtStorage getLmtStorage();

    public abstract String getSectionsServiceUrl();
    public abstract boolean syncOnlyTopSection();
    /**
     * Shared list of in-flight image requests; implementations must allow concurrent access.
     */
    public abstract List<Request> getImageRequestsList();
    public abstract int getImageDownloadWidth();
    public abstract boolean canShowAds();
    public abstract AdService getAdService();

}
