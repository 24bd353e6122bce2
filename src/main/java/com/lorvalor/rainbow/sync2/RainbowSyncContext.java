/*
 * Backs the sync pipeline with values taken from the running application. The bundle config, sync
 * config, cache manager, HTTP connection and LMT storage are built once in the constructor. The
 * other getters read the application, its config or preferences on every call. The image request
 * list is shared by every caller of this context.
 */
package com.lorvalor.rainbow.sync2;

import android.graphics.Point;

import com.android.volley.Request;
import com.lorvalor.rainbow.IRainbowPaywallConnector;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.model.BundleConfig;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.rainbow.model.SyncConfig;
import com.lorvalor.rainbow.network.CarouselUpdater;
import com.lorvalor.rainbow.network.HttpConnection;
import com.lorvalor.rainbow.network.HttpConnectionImpl;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;
import com.elberen.ad.module.adservice.AdService;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class RainbowSyncContext extends SyncContext {
    private final BundleConfig bundleConf;
    private final CacheManager cacheManager;
    private final HttpConnection httpConnection;
    private final RainbowApplication rainbowApplication;
    private final SyncConfig syncConfig;
    private final LmtStorage lmtStorage;

    /**
     * Synchronized wrapper, so strategies on different threads can add or remove Volley requests
     * without external locking, though iterating it still needs a lock on the list.
     */
    private List<Request> imageRequestsList = Collections.synchronizedList(new LinkedList());
    /**
     * 3 days × 24 h × 3600 s × 1000 ms = 259200000.
     */
    private final long threeDaysInMilliseconds = 259200000L;

    public RainbowSyncContext(RainbowApplication rainbowApplication) {
        this.rainbowApplication = rainbowApplication;
        // Captured once here, so a bundle or sync config assigned later is not seen by this
        // context; the config-based getters below read the application config on every call
        // instead.
        bundleConf = rainbowApplication.getAssignedBundleConfig();
        syncConfig = rainbowApplication.getConfig().getSyncConfig();
        cacheManager = rainbowApplication.getCacheManager();
        // Both connection limits are 2500, shared by every request made through getConnection.
        httpConnection = new HttpConnectionImpl(2500, 2500);
        // Preferences-backed, so stored values outlive this context and the process.
        lmtStorage = new SharedPrefLmtStorage(rainbowApplication);
    }

    public final String getMainSuperManifestLocation() {
        return bundleConf.getSuperJsonUrl();
    }

    public final String getTextOnlySuperManifestLocation() {
        return bundleConf.getSuperJson3g();
    }

    public final String getHoroscopeLocation() {
        return rainbowApplication.getConfig().getHoroscopeUrl();
    }

    public final long getManifestDownloadTimeOut() {
        return rainbowApplication.getConfig().getMaxTimeToSwitch3G();
    }

    public final long getTextOnlySyncTimeOut() {
        // With no sync config loaded, a fixed fallback is returned instead of failing.
        if (syncConfig == null) {
            return 172800000L;
        }
        return syncConfig.getTextOnlySyncTimeout();
    }

    public final File getZipDir() {
        return CacheManager.getZipTargetDir(rainbowApplication);
    }

    public final File getDrabeBexDir() {
        return CacheManager.getZipDrabebexTargetDir(rainbowApplication);
    }

    public final ICacheManager getCacheManager() {
        return cacheManager;
    }

    public final boolean isPhone() {
        return Utils.isPhone(rainbowApplication);
    }

    // Background image downloads are allowed only if the app was resumed within the last three days.
    public final boolean canDownloadImagesInBackground() {
        // Guards callers that build the context without an application; images are then never
        // fetched in the background.
        if (rainbowApplication == null) {
            return false;
        }
        long latestActivityResumeTime = PrefUtils.getLatestActivityResumeTime(rainbowApplication);
        // Example: a resume 2 days ago gives 172800000 < 259200000, so true; a resume 4 days ago
        // gives 345600000, so false.
        return System.currentTimeMillis() - latestActivityResumeTime < threeDaysInMilliseconds;
    }

    public final Config getConfig() {
        return rainbowApplication.getConfig();
    }

    public final IRainbowPaywallConnector getPaywallConnector() {
        return rainbowApplication.getPaywallConnector();
    }

    public final int getAdOffset() {
        return PrefUtils.getAdOffset(rainbowApplication);
    }

    public final int getAdFrequency() {
        return PrefUtils.getAdFrequency(rainbowApplication);
    }

    public final CarouselUpdater getCarouselUpdate() {
        // Created lazily and stored on the application, so later contexts and syncs reuse the same
        // updater.
        if (rainbowApplication.carouselUpdater == null) {
            rainbowApplication.carouselUpdater = new CarouselUpdater();
        }
        return rainbowApplication.carouselUpdater;
    }

    public final HttpConnection getConnection() {
        return httpConnection;
    }

    public final LmtStorage getLmtStorage() {
        return lmtStorage;
    }

    public final String getSectionsServiceUrl() {
        return rainbowApplication.getConfig().getSectionsServiceUrl();
    }

    public final boolean syncOnlyTopSection() {
        return rainbowApplication.getPaywallConnector().passedFreeTrialNPaywalled();
    }

    public final List<Request> getImageRequestsList() {
        return imageRequestsList;
    }

    public final int getImageDownloadWidth() {
        Point screenSizeInLandscape = rainbowApplication.getScreenSizeInLandscape();
        boolean isPhone = rainbowApplication.getIsPhone();
        // Phones use the landscape height and other devices the landscape width; e.g. 1920×1080
        // gives 1080 on a phone and 1920 on a tablet.
        if (isPhone) {
            return screenSizeInLandscape.y;
        }
        return screenSizeInLandscape.x;
    }

    public final boolean canShowAds() {
        return RainbowApplication.canAppShowAds();
    }

    public final AdService getAdService() {
        return AdService.adService;
    }
}
