/*
 * onCreate builds the app-wide services in order: config first, because the paywall, ad service
 * and request queue read it, then cache, image loader, paywall, ads, push, sync and lifecycle
 * tracking. Other code reaches them through the static instance and its getters, several of which
 * build their object lazily under the instance lock. setConfig is where every new config is
 * published: it reinitialises the remote logger, updates the paywall and notifies configCallbacks.
 * ForegroundTracker counts started activities to drive mIsAppForeground and mListeners, and
 * checkBackendHealth publishes to a BehaviorSubject that late subscribers still read.
 */
package com.lorvalor.rainbow;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.elberen.ad.module.adservice.AdService;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.StringRequest;
import android.util.Log;
import com.evrerel.flagship.features.posttv.VideoManager;
import com.evrerel.flagship.features.posttv.listeners.PostTvApplication;
import com.evrerel.flagship.features.audio.MediaItemData;
import com.evrerel.flagship.features.audio.PodcastApplication;
import com.evrerel.flagship.features.audio.PodcastManager;
import com.evrerel.flagship.features.audio.config.PodcastEventListener;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.network.monitor.BackendHealthMonitor;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.model.BackendHealthConfig;
import com.lorvalor.rainbow.model.BundleConfig;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.rainbow.model.SectionConfig;
import com.lorvalor.rainbow.model.SyncConfig;
import com.lorvalor.rainbow.sync2.SyncerManager;
import com.lorvalor.rainbow.network.CarouselUpdater;
import com.lorvalor.rainbow.util.FontSizeManager;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;
import android.accounts.Account;
import com.evrerel.android.push.FcmRegistrar;
import com.evrerel.android.push.PushApi;
import com.lorvalor.network.AnimatedImageLoader;
import com.lorvalor.rainbow.util.Constants;
import com.lorvalor.rainbow.util.TextToSpeechController;
import android.accounts.AccountManager;
import android.preference.PreferenceManager;
import java.util.Map;
import com.lorvalor.rainbow.network.monitor.BackendHealthStatus;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The app's Application: it creates and hands out the app-wide objects and tracks whether the app
 * is in the foreground.
 */
public class RainbowApplication extends Application implements BackendHealthMonitor<BackendHealthStatus>, PodcastApplication, PostTvApplication {

    public static final String TAG = "RainbowApplication";
    /** Lets CacheManager keep recently read articles in memory. */
    public static boolean sAllowLruCache = true;

    /**
     * Set at the very start of onCreate, before super, so getInstance works for anything onCreate
     * triggers; null before that.
     */
    private static RainbowApplication instance;

    /**
     * Written by ForegroundTracker; volatile so that readers on other threads see the latest
     * value.
     */
    public volatile boolean mIsAppForeground;
    /**
     * Copy-on-write lists let a listener be added or removed while another thread iterates,
     * without a ConcurrentModificationException; each iteration sees a snapshot.
     */
    public final List<ApplicationLifeCycleCallbacks> mListeners = new CopyOnWriteArrayList<>();
    public boolean isMainActivityCreated;
    /**
     * Updated by onEvent from ViewPagerStateChangedEvent posts on the EventBus, which is
     * registered at the end of onCreate.
     */
    public volatile RainbowViewPager.ViewState pagerState = RainbowViewPager.ViewState.PREVIEW;
    public volatile boolean canRunSync = true;

    public volatile CarouselUpdater carouselUpdater;
    public CacheManager cacheManager;
    public SyncerManager syncerManager;
    public final StubPaywallOmniture paywallOmniture = new StubPaywallOmniture();
    /**
     * Replaced whole by setConfig; volatile so that a config published from another thread is seen
     * by every reader.
     */
    private volatile Config config;
    private final List<ConfigLifecycleCallback> configCallbacks = new CopyOnWriteArrayList<>();
    private ComicsIntroductionController comicsIC;
    public AnimatedImageLoader animatedImageLoader;
    private RainbowPaywallConnector paywallConnector;
    private TextToSpeechController textToSpeechController;
    private com.lorvalor.rainbow.push.PushListener pushListener;
    private Activity currentActivity;
    /**
     * Started-but-not-stopped activities; 0 means the app is in the background.
     */
    private int startedActivities;
    private RequestQueue requestQueue;
    private VideoManager videoManager;
    private FontSizeManager fontSizeManager;
    /**
     * BehaviorSubject keeps the last status, so a subscriber that arrives after a check still gets
     * its result at once.
     */
    private final BehaviorSubject<BackendHealthStatus> backendHealth = BehaviorSubject.create();

    /** Told about each new push token. */
    public interface FCMPushNotificationTokenReceiver {
        void onNewToken(Context context, String token);
    }

    private static final String SYNC_AUTHORITY = "com.lorvalor.rainbow.sync";
    private static final String ACCOUNT_TYPE = "com.lorvalor.rainbow.Account";

    public static RainbowApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        // The handler in place before this line is passed to ExceptionsFilter, which becomes the
        // new default.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionsFilter(Thread.getDefaultUncaughtExceptionHandler()));
        AppContext.init(this);
        PrefUtils.setPrefAppLaunchedCount(this, PrefUtils.getPrefAppLaunchedCount(this) + 1);
        // The local config first, then the background refresh, which replaces it when it lands.
        setConfig(ConfigService.readConfig(this, ConfigService.getRemoteConfigUrl(this), null, false));
        ConfigService.readConfig(this, ConfigService.getRemoteConfigUrl(this), null, true);
        // The comics controller is fully initialised before it is published in comicsIC.
        ComicsIntroductionControllerImpl comics = new ComicsIntroductionControllerImpl();
        comics.init(this);
        comicsIC = comics;
        cacheManager = new CacheManager(this);
        // getRequestQueue reads config for its URL patterns, so this must follow setConfig.
        animatedImageLoader = new AnimatedImageLoader(getRequestQueue());
        paywallConnector = new RainbowPaywallConnector(this, Constants.STORE_TYPE_PLAYSTORE, "prod", getString(R.string.app_name));
        // PaywallService.init needs the connector created just above; configs set after this line
        // reach the service through setConfig.
        PaywallService.init(this, paywallConnector, paywallOmniture, config.getPaywallConfig());
        // A failing ad-service start is logged and does not stop startup.
        try {
            AdService.initWithDeviceIdAdPushUrl(this, PrefUtils.getUniqueDeviceId(this), config.getAdPushUrl());
        } catch (Exception e) {
            Log.e(TAG, "Ad service not started", e);
        }
        configurePush();
        new com.lorvalor.rainbow.util.ComScoreHelper().init(this);
        com.lorvalor.rainbow.support.PlaystoreExteriorLibInitHelper.Companion.initExteriorLibs(this, getResources());
        fontSizeManager = new FontSizeManager(this);
        // The sync account is found or created first; the syncer manager is then registered on the
        // EventBus before updateSyncRate passes it the periodic rate.
        syncerManager = new SyncerManager(syncAccount(), SYNC_AUTHORITY);
        EventBus.getDefault().register(syncerManager);
        updateSyncRate();
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        EventBus.getDefault().register(this);
    }

    /**
     * Both version getters return a neutral value, 0 or an empty string, when the package lookup
     * fails.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The first account of ACCOUNT_TYPE is reused, so Utils.createAccount runs only when none
     * exists yet.
     */
    private Account syncAccount() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        Account account = accounts.length > 0 ? accounts[0] : Utils.createAccount(am, "rainbow", null);
        // Periodic syncs run only while automatic sync is on for the account and authority.
        ContentResolver.setSyncAutomatically(account, SYNC_AUTHORITY, true);
        return account;
    }

    public Config getConfig() {
        return config;
    }

    /** Takes a new config (also from the background refresh) and tells the logger and listeners. */
    public void setConfig(Config newConfig) {
        // A null config leaves the current one in place and notifies nobody.
        if (newConfig == null) return;
        config = newConfig;
        // The logger is reinitialised on each config, so logging settings follow the newest one.
        RemoteLog.init(newConfig.getLoggerConfig());
        // Before PaywallService.init in onCreate the instance is null, so the first config skips
        // this and reaches the paywall through init instead.
        if (PaywallService.getInstance() != null) PaywallService.getInstance().setConfig(newConfig.getPaywallConfig());
        // Callbacks added later do not hear about configs set before they registered.
        for (ConfigLifecycleCallback c : configCallbacks) c.configUpdated(newConfig);
    }

    public void addConfigLifecycleCallback(ConfigLifecycleCallback callback) {
        configCallbacks.add(callback);
    }

    /** Reads the config again, e.g. after the debug bundle type changed. */
    public void reloadConfig() {
        // Same call as the first read in onCreate, with the last flag false, and without the
        // second read that onCreate starts.
        setConfig(ConfigService.readConfig(this, ConfigService.getRemoteConfigUrl(this), null, false));
    }

    /** The bundle picked by the debug override pref, else the config's first bundle. */
    public BundleConfig getAssignedBundleConfig() {
        // Example: with bundles A and B and the pref set to B, B is returned; an unset or unknown
        // pref returns A, and no bundles give null.
        BundleConfig[] bundles = config == null ? null : config.getBundleConfigs();
        if (bundles == null || bundles.length == 0) return null;
        String wanted = PreferenceManager.getDefaultSharedPreferences(this).getString("pref.debug_bundle_type", null);
        for (BundleConfig b : bundles) if (wanted != null && wanted.equals(b.getId())) return b;
        return bundles[0];
    }

    public RainbowPaywallConnector getPaywallConnector() {
        return paywallConnector;
    }

    /**
     * Created lazily under the instance lock, so two threads cannot build two controllers.
     */
    public synchronized TextToSpeechController getTextToSpeechController() {
        if (textToSpeechController == null) textToSpeechController = new TextToSpeechController(this, null);
        return textToSpeechController;
    }

    /** Turns breaking-news push on or off and updates the topic subscriptions. */
    public void setPush(boolean enabled) {
        PrefUtils.setBreakingNews(this, enabled);
        // Every topic is subscribed again, using the stored registration id and the new
        // breaking-news flag.
        subscribeToAllPushTopics();
    }

    /** The registrar and push API hold their listener weakly, so the app keeps it. */
    private synchronized com.lorvalor.rainbow.push.PushListener pushListener() {
        if (pushListener == null) pushListener = new com.lorvalor.rainbow.push.PushListener(this);
        return pushListener;
    }

    public void configurePush() {
        new FcmRegistrar().register(this, pushListener(), getString(R.string.gcm_sender_id));
    }

    public void subscribeToAllPushTopics() {
        new PushApi(this, pushListener()).subscribeToAllTopics(getConfig().getPushConfig(), PrefUtils.getPushRegistrationId(this), PrefUtils.isBreakingNewsEnabled(this));
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public SyncerManager getSyncerManager() {
        return syncerManager;
    }

    public ComicsIntroductionController getComicsIC() {
        return comicsIC;
    }

    public StubPaywallOmniture getPaywallOmniture() {
        return paywallOmniture;
    }

    /** One sync now; forced skips the checks for a running sync, expedited asks for a manual, immediate run. */
    public void requestSingleSync(boolean forced, boolean expedited) {
        // Does nothing before onCreate has built the syncer manager.
        if (syncerManager != null) syncerManager.syncData(forced, SyncerManager.getBundle(expedited));
    }

    /** Periodic sync interval in seconds for the current network and device, 0 for none. */
    public long getContentRefreshRate() {
        SyncConfig sync = config == null ? null : config.getSyncConfig();
        if (sync == null) return 0;
        // The rate depends on Wi-Fi versus another network and on phone versus larger device; with
        // no matching entry the config's default rate applies.
        SyncConfig.RefreshRateConfig rate = sync.getRefreshRateConfig(com.evrerel.util.ReachabilityUtil.isOnWiFi(this), getIsPhone());
        return rate != null ? rate.getBackgroundRate() : sync.getDefaultRefreshRate();
    }

    public void updateSyncRate() {
        long rate = getContentRefreshRate();
        // A rate of 0 or less leaves the existing schedule unchanged rather than cancelling it.
        if (rate > 0 && syncerManager != null) syncerManager.updateSyncRate(rate);
    }

    public boolean getIsPhone() {
        return Utils.isPhone(this);
    }

    /** The section's display title from the config, else the section's own name. */
    public static String getFriendlySectionName(String sectionName) {
        // Example: a config that titles section "tech" as "Technology" turns "tech" into
        // "Technology"; an unknown name is returned as is.
        SectionConfig section = sectionConfig(sectionName);
        return section == null ? sectionName : section.getTitle();
    }

    public boolean isSponsoredSection(String sectionId) {
        SectionConfig section = sectionConfig(sectionId);
        return section != null && section.isSponsored();
    }

    private static SectionConfig sectionConfig(String key) {
        RainbowApplication app = instance;
        // A missing app, config, section map or key yields null, which callers treat as no such
        // section.
        Map<String, SectionConfig> sections = app == null || app.config == null ? null : app.config.getSections();
        return sections == null || key == null ? null : sections.get(key);
    }

    /** Ads are shown to everyone but premium subscribers. */
    public static boolean canAppShowAds() {
        PaywallService paywall = PaywallService.getInstance();
        // Before the paywall exists, everyone counts as non-premium, so ads are allowed.
        return paywall == null || !paywall.isPremiumUser();
    }

    public void handleGDPRConsent() {
        PrefUtils.setConsentGiven(this, true);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public FontSizeManager getFontSizeManager() {
        return fontSizeManager;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The CacheManager is the queue's cache, so fetched articles land in its tables.
            requestQueue = new RequestQueue(getCacheManager(), new BasicNetwork(new com.lorvalor.rainbow.network.HurlStackDispatcher(config.getImageServiceUrlPattern(), config.getDataServiceUrlPattern())));
            // Started on creation, so requests added through this getter are dispatched at once.
            requestQueue.start();
        }
        return requestQueue;
    }

    public synchronized VideoManager getVideoManager() {
        if (videoManager == null) {
            videoManager = new VideoManager(this);
        }
        return videoManager;
    }

    public String getVimeoBaseUrl() {
        return config == null ? null : config.getVimeoBaseURL();
    }

    public String getAudioApiBaseUrl() {
        return config.getAudioConfig().getAudioApiBaseUrl();
    }

    /** The image service's thumbnail-sized copy of the image. */
    public String getThumbnailImageRequestURL(String imageUrl) {
        // Any missing piece returns the original URL instead of a resized one.
        if (imageUrl == null || config == null || config.getImageServiceUrlPattern() == null || config.getAudioConfig() == null) return imageUrl;
        int w = config.getAudioConfig().getThumbnail().getImgWidth();
        // The pattern takes the encoded URL, then width and height; the thumbnail width fills
        // both, so a width of 150 requests 150×150.
        return String.format(config.getImageServiceUrlPattern(), android.net.Uri.encode(imageUrl), w, w);
    }

    public void openSubscriptionLink(String link) {
        Intent intent = com.evrerel.util.Util.createBrowserIntent(link, this);
        // NEW_TASK is required because this starts an activity from the Application context,
        // outside any activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Podcast events of the episode now playing go to the app's tracking. */
    private final PodcastEventListener podcastEventListener = new PodcastEventListener() {
        @Override
        public void onPodcastEvent(PodcastEventListener.EventType eventType, Object data) {
            // Track data comes from the media item now playing; data carries only the percentage
            // or the subscribe value.
            MediaItemData m = PodcastManager.getInstance().mediaStateSubject.getValue();
            // A missing series slug is tracked as an empty string.
            String series = m == null || m.getSeriesSlug() == null ? "" : m.getSeriesSlug();
            // With no current media item nothing is tracked; progress also needs a Byte payload.
            if (eventType == PodcastEventListener.EventType.ON_PLAY_STARTED && m != null) Measurement.trackPodcastPlay(series, m.getTitle(), m.getDate());
            else if (eventType == PodcastEventListener.EventType.ON_PERCENTAGE_PLAYED && m != null && data instanceof Byte) Measurement.trackPodcastProgress(series, m.getTitle(), m.getDate(), (Byte) data);
            else if (eventType == PodcastEventListener.EventType.ON_SUBSCRIBE && m != null) Measurement.trackPodcastSubscribe(series, String.valueOf(data));
        }
    };

    public PodcastEventListener getPodcastEventListener() {
        return podcastEventListener;
    }

    /**
     * Releases and drops the instance, so the next getVideoManager call builds a fresh one.
     */
    public synchronized void releaseVideoManager() {
        if (videoManager != null) {
            videoManager.release();
            videoManager = null;
        }
    }

    /** The display size with x the long side and y the short side. */
    public Point getScreenSizeInLandscape() {
        Point size = new Point();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(size);
        // Example: a portrait 1080×1920 display gives (1920, 1080).
        return new Point(Math.max(size.x, size.y), Math.min(size.x, size.y));
    }

    /**
     * Asks the config's health monitor URL: healthy on a good answer, unhealthy with the config's
     * fallback URL on any other answer. No answer at all (offline) gives no status, so the cached
     * news stays readable.
     */
    @Override
    public void checkBackendHealth() {
        final BackendHealthConfig health = config.getBackendHealthConfig();
        // A missing monitor URL counts as healthy.
        if (health == null || TextUtils.isEmpty(health.backendHealthMonitorURL)) {
            backendHealth.onNext(new BackendHealthStatus(true));
            return;
        }
        StringRequest request = new StringRequest(health.backendHealthMonitorURL,
                response -> backendHealth.onNext(new BackendHealthStatus(true)),
                error -> {
                    // Only errors that carry an HTTP response, such as a 5xx status, mark the
                    // backend unhealthy.
                    if (error.networkResponse != null) backendHealth.onNext(new BackendHealthStatus(false, health.fallbackURL));
                });
        // Not cached, so each check reaches the server instead of reusing a stored answer.
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    @Override
    public Observable<BackendHealthStatus> getBackendHealthObservable() {
        return backendHealth.asObservable();
    }

    public void onEvent(RainbowViewPager.ViewPagerStateChangedEvent event) {
        pagerState = event.state;
    }

    /** Keeps mIsAppForeground, the current activity and the app-level listeners up to date. */
    private final class ForegroundTracker implements ActivityLifecycleCallbacks {
        /**
         * Tells the first foreground entry, reported as onApplicationStart, apart from later ones,
         * reported as onApplicationResume.
         */
        private boolean started;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Activity creation is the only per-activity callback forwarded to mListeners.
            for (ApplicationLifeCycleCallbacks l : mListeners) l.onActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
            // Post-increment: the check sees the count before this start, so only the first of
            // several started activities switches the app to the foreground.
            if (startedActivities++ == 0) {
                mIsAppForeground = true;
                for (ApplicationLifeCycleCallbacks l : mListeners) {
                    if (started) l.onApplicationResume(); else l.onApplicationStart();
                }
                started = true;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at 0, so a stop without a matching start cannot leave the count negative and
            // hold back the next switch to the foreground.
            if (--startedActivities <= 0) {
                startedActivities = 0;
                mIsAppForeground = false;
                for (ApplicationLifeCycleCallbacks l : mListeners) l.onApplicationBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only if the destroyed activity is still the current one; an activity that
            // resumed in between stays.
            if (currentActivity == activity) currentActivity = null;
        }
    }
}
