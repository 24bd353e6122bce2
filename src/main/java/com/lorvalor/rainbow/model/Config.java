/*
 * Turns a JSON configuration document into one Config object that the rest of the app reads
 * through getters. parseJson wraps the text in a JSONObject and passes it to configFromJSONObject,
 * which copies each key into a field in a fixed order. Optional keys get defaults, and a missing
 * required key throws JSONException, so a failed parse yields no Config at all. Nested blocks go
 * to other model classes' fromJSONObject factories or to Gson, while the logger and onboarding
 * blocks catch their own errors and report them to Crashlytics so parsing goes on. The section
 * helpers build unmodifiable maps, and createSearchURL fills the search template prepared during
 * parsing.
 */
package com.lorvalor.rainbow.model;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.evrerel.android.commons.util.EncryptionUtils;
import com.evrerel.android.push.PushConfigStub;
import com.lorvalor.android.commons.logger.LoggerConfig;
import com.lorvalor.android.consent.ccpa.PrivacySettingsFragment;
import com.lorvalor.android.paywall.newdata.model.ServiceConfigStub;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.onboarding.OnboardingConfig;
import com.lorvalor.rainbow.unification.UnificationOnboardingConfig;
import com.lorvalor.rainbow.util.EncryptionException;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setting is a field with a getter and no setter; the only writes in this class happen while
 * configFromJSONObject runs, so changing a value means parsing a new Config.
 */
public class Config {

    /**
     * Section id used as the default for the house-ad and widget sections, and always as the
     * top-stories id.
     */
    public static final String TOP_SECTION = "topweb";


    /**
     * Fallback live-blog query template, used only when the JSON has no liveBlogServiceURL; its
     * upper-case tokens are stored as they are.
     */
    private static final String LIVE_BLOG_SERVICE_URL = "https://content.example/content/?after=LIVE_BLOG_TIMESTAMP&select=cms_date,cms_title,cms_modified,transformed_content.slug&limit=LIVE_BLOG_MAX_ENTRIES&src_url=";
    /**
     * Fallbacks for commentsUrlHost and commentsUrlParams, each used only when its own key is
     * absent.
     */
    private static final String COMMENTS_URL_HOST = "https://www.news.example";
    private static final String COMMENTS_URL_PARAMS = "?_template=comments-webview&wpmk=1&tracking_site=android-rainbow-webview";

    public static final String COMICS_BUNDLE_NAME = "comics";
    public static final String COMICS_BUNDLE_OLD_NAME = "bundle-comics";
    public static final String HOROSCOPE_BUNDLE_NAME = "horoscopes";
    public static final String ADS_BUNDLE_NAME = "bundle-ads";
    public static final String CONFIG_LOCAL_FILENAME = "config.json";

    /**
     * Both feature flags stay false unless the JSON sets them to true.
     */
    private boolean isPostTvEnabled = false;
    private boolean isUnificationEnabled = false;
    private String sectionsServiceUrl;
    private BundleConfig[] bundleConfigs;
    private BundleConfig[] limitedBundleConfigs;
    private SyncConfig syncConfigs;
    private String imageServiceUrlPattern;
    private String dataServiceUrlPattern;
    private int articleReadTimeout;
    private String privacyPolicyURL;
    private String termsOfServiceURL;
    private String thirdPartyPartnersURL;
    private String faqURL;
    private String noticeOfCollectionUrl;
    /**
     * Package-private; after parsing it always holds the map from getConfig, not sections read
     * from the JSON.
     */
    Map<String, SectionConfig> sections;
    private LoggerConfig loggerConfig;
    private String houseAdSection;
    private String breakingNewsSectionId;
    private String topStoriesSectionId;
    private String widgetSection;
    private long carouselMaxBackgroundTime;
    private String carouselImageLocation;
    private String carouselImageDownloadUrlPattern;
    private String searchURL;
    private boolean pageViewFilterEnabled;
    private boolean splunkLoggingEnabledForVideo;
    private double pageViewFilteringPercentage;
    private boolean contentValidationOn = false;
    /**
     * Default of 30 minutes in milliseconds (1,800,000), kept when the JSON has no contentTTL.
     */
    private long contentTTL = TimeUnit.MINUTES.toMillis(30);

    private int adFrequency;
    private int maxTimeToSwitch3G;

    private String vimeoBaseURL;
    private String liveBlogServiceURL;
    private String adPushUrl;
    private String audioLegacyPageUrl;
    private int minAppVersion;
    private String appStoreUrl;

    private long maxNeededPreviewDiskSpaceSize;
    private long maxNeededUpdateDiskSpaceSize;
    private long maxAllowedDiskSpaceSize;
    private double minNeededSpace;
    private ServiceConfigStub paywallConfig;
    private PushConfigStub pushConfig;
    private PushConfig backendPushConfig;
    private PushConfigStub airshipPushConfig;
    private AppUpdateConfig appUpdateConfig;
    private TextToSpeechConfig ttsConfig;
    private long adTagUpdateInterval;
    private int notifyExpiredIntervalInDays;
    private String horoscopeUrl;
    private String comicsServiceUrl;
    private String comicsServiceToken;
    private VideoConfig videoConfig;
    private BackendHealthConfig backendHealthConfig;
    private AudioConfig audioConfig;
    private int savedArticleLogFrequencyDays;
    private PrivacySettingsFragment.Config privacySettingsConfig;
    private int maxGAUploadEventsBatchSize;
    private Map<String, OnboardingConfig> onboardingConfigs;
    private UnificationOnboardingConfig unificationOnboardingConfig;

    private UserPreferenceConfig userPreferenceConfig;
    private String commentsUrlParams;
    private String commentsUrlHost;

    /**
     * Throws JSONException when the text is not a JSON object or when any key that
     * configFromJSONObject requires is missing.
     */
    public static Config parseJson(String requestResponseText, Context context, byte[] secret) throws JSONException, EncryptionException {
        JSONObject jsonObject = new JSONObject(requestResponseText);
        return configFromJSONObject(jsonObject, context, secret);
    }

    /**
     * Null when the JSON has no pushConfigV2 object.
     */
    public PushConfigStub getPushConfig() {
        return pushConfig;
    }

    /** The GCM/ADM backend registration URL templates; the defaults where the config has none. */
    public PushConfig getBackendPushConfig() {
        return backendPushConfig;
    }

    /**
     * Null when pushConfigV3 is absent; otherwise its userData already carries the device id.
     */
    public PushConfigStub getAirshipPushConfig() {
        return airshipPushConfig;
    }

    public TextToSpeechConfig getTextToSpeechConfig() {
        return ttsConfig;
    }

    public UserPreferenceConfig getUserPreferenceConfig() {
        return userPreferenceConfig;
    }

    /**
     * Returns null when no onboardingConfigs array was parsed or when no parsed entry has this id.
     */
    public OnboardingConfig getOnboardingConfig(String onboardingId) {
        if (onboardingConfigs != null && onboardingConfigs.containsKey(onboardingId)) {
            return onboardingConfigs.get(onboardingId);
        }

        return null;
    }

    /**
     * Builds the Config in one pass. A required key that is missing or of the wrong type throws
     * JSONException out of this method, while optional keys fall back to the defaults written
     * beside them. The context supplies resource strings, the phone check and the device id, and
     * secret is used only to decrypt the logging token.
     */
    public static Config configFromJSONObject(JSONObject jsonObject, Context context, byte[] secret) throws JSONException, EncryptionException {
        Config config = new Config();
        // The has() guard makes an absent key read as false instead of throwing.
        config.pageViewFilterEnabled = jsonObject.has("pageViewFilterEnabled") && jsonObject.getBoolean("pageViewFilterEnabled");
        config.pageViewFilteringPercentage = jsonObject.has("pageViewFilteringPercentage") ? jsonObject.getDouble("pageViewFilteringPercentage") : 0;
        // Only the houseAdSectionV2 key is read; without it the top section is used.
        config.houseAdSection = jsonObject.optString("houseAdSectionV2", TOP_SECTION);
        // The default id depends on form factor: phones get one id and other devices another,
        // chosen through Utils.isPhone.
        config.breakingNewsSectionId = jsonObject.optString("breakingNewsSectionId", Utils.isPhone(context) ? "breakingnewsweb" : "Breakingnews");
        // Never read from the JSON.
        config.topStoriesSectionId = TOP_SECTION;
        // getJSONArray throws when bundleConfigs is missing, so the key is required; an empty
        // array leaves the field null rather than an empty array.
        JSONArray bundleConfigs = jsonObject.getJSONArray("bundleConfigs");
        if (bundleConfigs != null && bundleConfigs.length() > 0) {
            config.bundleConfigs = new BundleConfig[bundleConfigs.length()];
            for (int i = 0; i < bundleConfigs.length(); i++) {
                config.bundleConfigs[i] = new BundleConfig(bundleConfigs.getJSONObject(i));
            }
        }
        // Optional counterpart: a missing or empty array leaves limitedBundleConfigs null.
        JSONArray optJSONArray = jsonObject.optJSONArray("limitedBundleConfigs");
        if (optJSONArray != null && optJSONArray.length() > 0) {
            config.limitedBundleConfigs = new BundleConfig[optJSONArray.length()];
            for (int i = 0; i < optJSONArray.length(); i++) {
                config.limitedBundleConfigs[i] = new BundleConfig(optJSONArray.getJSONObject(i));
            }
        }
        // Required like bundleConfigs, but only the first element is used; an empty array leaves
        // syncConfigs null.
        JSONArray jsonSyncConfigs = jsonObject.getJSONArray("syncConfigs");
        if (jsonSyncConfigs != null && jsonSyncConfigs.length() > 0) {
            JSONObject jsonSyncConfigsItems = jsonSyncConfigs.getJSONObject(0);
            SyncConfig syncConfig = new SyncConfig();

            // refreshRate and passiveRefreshRate are required inside that element; the two
            // timeouts and refreshRateConfigs below are set only when present and otherwise keep
            // SyncConfig's own values.
            Long refreshRate = jsonSyncConfigsItems.getLong("refreshRate");
            Long passiveRefreshRate = jsonSyncConfigsItems.getLong("passiveRefreshRate");
            syncConfig.setDefaultRefreshRate(refreshRate);
            syncConfig.setDefaultPassiveRefreshRate(passiveRefreshRate);

            if (jsonSyncConfigsItems.has("reducedSyncTimeout")) {
                syncConfig.setReducedSyncTimeout(jsonSyncConfigsItems.getLong("reducedSyncTimeout"));
            }
            if (jsonSyncConfigsItems.has("textOnlySyncTimeout")) {
                syncConfig.setTextOnlySyncTimeout(jsonSyncConfigsItems.getLong("textOnlySyncTimeout"));
            }
            if (jsonSyncConfigsItems.has("refreshRateConfigs")) {
                syncConfig.setRefreshRateConfigs(SyncConfig.RefreshRateConfig.parseJson(jsonSyncConfigsItems.getJSONArray("refreshRateConfigs")));
            }

            config.syncConfigs = syncConfig;
        }

        // These three URL patterns are required; each getString throws if its key is missing.
        config.sectionsServiceUrl = jsonObject.getString("sectionsServiceUrl");
        config.imageServiceUrlPattern = jsonObject.getString("imageServiceUrlPattern");
        config.dataServiceUrlPattern = jsonObject.getString("dataServiceUrlPattern");

        // Host and query string are overridden separately, so a JSON that sets only one keeps the
        // built-in value for the other.
        config.commentsUrlHost = jsonObject.has("commentsUrlHost") ? jsonObject.getString("commentsUrlHost") : COMMENTS_URL_HOST;
        config.commentsUrlParams = jsonObject.has("commentsUrlParams") ? jsonObject.getString("commentsUrlParams") : COMMENTS_URL_PARAMS;

        config.vimeoBaseURL = jsonObject.getString("vimeoBaseURL");
        config.liveBlogServiceURL = jsonObject.has("liveBlogServiceURL") ? jsonObject.getString("liveBlogServiceURL") : LIVE_BLOG_SERVICE_URL;
        config.articleReadTimeout = jsonObject.getInt("articleReadTimeout");

        config.searchURL = jsonObject.getString("searchURL");
        if (config.searchURL != null) {
            // The template arrives with %@ for strings and %i for integers, which Java's
            // String.format rejects, so they are rewritten to %s and %d. For example
            // q=%@&page=%i&size=%i becomes q=%s&page=%d&size=%d, ready for createSearchURL.
            config.searchURL = config.searchURL.replaceAll("%@", "%s").replaceAll("%i", "%d");
        }

        config.privacyPolicyURL = jsonObject.getString("privacyPolicyURL");
        config.termsOfServiceURL = jsonObject.getString("termsOfServiceURL");
        config.thirdPartyPartnersURL = jsonObject.getString("thirdPartyPartnersURL");
        config.faqURL = jsonObject.getString("faqURL");
        // Unlike the four URLs above it, this one is optional and falls back to a string resource.
        config.noticeOfCollectionUrl = jsonObject.has("noticeOfCollectionUrl")
                ? jsonObject.getString("noticeOfCollectionUrl")
                : context.getString(R.string.default_notice_of_collection_url);

        // The fallback template has two %s slots to be filled with String.format.
        config.audioLegacyPageUrl = jsonObject.has("audioLegacyPageUrl")
                ? jsonObject.getString("audioLegacyPageUrl")
                : "https://www.news.example/podcasts/%s/%s?tid=aud-app-legacy";
        // Sections are not read from this JSON; the field always gets the one-entry horoscopes map
        // from getConfig.
        config.sections = getConfig();
        config.widgetSection = jsonObject.has("widgetSectionName") ? jsonObject.getString("widgetSectionName") : TOP_SECTION;

        // The logger block as a whole is optional: any exception, including a missing loggerConfig
        // object or a missing required logger key, is reported and leaves config.loggerConfig null
        // while parsing continues. Because the field is assigned only on the block's last line, a
        // failure part way through never leaves a half-filled LoggerConfig.
        try {
            JSONObject loggerObject = jsonObject.getJSONObject("loggerConfig");

            LoggerConfig loggerConfig = new LoggerConfig();
            // The logging id is the device id looked up through the application instance, not
            // through the context argument.
            loggerConfig.loggingId = PrefUtils.getUniqueDeviceId(RainbowApplication.getInstance().getApplicationContext());
            // An absent threshold gives null, not zero.
            loggerConfig.fileSizeThreshold = loggerObject.has("fileSizeThreshold") ? Integer
                    .valueOf(loggerObject.getInt("fileSizeThreshold")) : null;
            loggerConfig.appName = loggerObject.getString("appName");
            loggerConfig.isRemoteLoggingActive = loggerObject.has("active") && loggerObject.getBoolean("active");
            loggerConfig.isErrorLoggingActive = loggerObject.has("errorActive") && loggerObject.getBoolean("errorActive");
            loggerConfig.isPaywallLoggingActive = loggerObject.has("paywallActive") && loggerObject.getBoolean("paywallActive");
            loggerConfig.isDebugLoggingActive = loggerObject.has("debugActive") && loggerObject.getBoolean("debugActive");
            loggerConfig.isVerboseLoggingActive = loggerObject.has("verboseActive") && loggerObject.getBoolean("verboseActive");
            loggerConfig.isMetricsLoggingActive = loggerObject.has("metricsActive") && loggerObject.getBoolean("metricsActive");
            loggerConfig.isMetricsSamplingActive = loggerObject.has("metricsSamplingActive") && loggerObject.getBoolean("metricsSamplingActive");
            loggerConfig.metricsSamplingRate = loggerObject.has("metricsSamplingPercentageRate") ? loggerObject
                    .getDouble("metricsSamplingPercentageRate") : 0.5;
            // Picks one of two folder-count keys by the device check in Utils; whichever key
            // applies, a missing one gives 0, and the other key is never read.
            loggerConfig.numberOfLogFolders = Utils.isAmazonDevice() ? loggerObject.has("numOfLogFoldersKindle") ? loggerObject
                    .getInt("numOfLogFoldersKindle") : 0 : loggerObject.has("numOfLogFoldersGoogle") ? loggerObject
                    .getInt("numOfLogFoldersGoogle") : 0;
            // From here the logger keys are required; a missing one throws JSONException, which
            // the catches below turn into a null loggerConfig.
            loggerConfig.sumoHttpURL = loggerObject.getString("sumoHttpURL");
            loggerConfig.splunkHttpURL = loggerObject.getString("splunkHttpURL");
            loggerConfig.isSplunkLoggingActive = loggerObject.getBoolean("isSplunkLoggingActive");
            loggerConfig.isSumoLoggingActive = loggerObject.getBoolean("isSumoLoggingActive");
            // With a null secret the token is never decrypted and the token field keeps its
            // default; otherwise the hex string is turned into bytes and decrypted with the
            // secret, and a decryption failure lands in the first catch.
            if (secret != null) {
                loggerConfig.splunkToken = new String(EncryptionUtils.decrypt(secret, EncryptionUtils
                        .hexStringToByteArray(loggerObject.getString("splunkToken"))));
            }
            loggerConfig.isSplunkSamplingActive = loggerObject.getBoolean("isSplunkSamplingActive");
            loggerConfig.splunkSamplingRate = loggerObject.getDouble("splunkSamplingPercentageRate");
            config.loggerConfig = loggerConfig;
        } catch (com.evrerel.android.commons.exceptions.EncryptionException eex) {
            FirebaseCrashlytics.getInstance().recordException(eex);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Outside the logger block again, so a missing adFrequency or adPushUrl fails the whole
        // parse.
        config.adFrequency = jsonObject.getInt("adFrequency");
        config.adPushUrl = jsonObject.getString("adPushUrl");

        // Defaults to one day in milliseconds, 86,400,000.
        config.adTagUpdateInterval = jsonObject.optLong("adTagUpdateInterval", TimeUnit.DAYS.toMillis(1));

        config.notifyExpiredIntervalInDays = jsonObject.optInt("notifyExpiredIntervalInDays", 5);

        // The JSON key ends in a lower-case g, unlike the field name.
        config.maxTimeToSwitch3G = jsonObject.getInt("maxTimeToSwitch3g");
        config.carouselImageLocation = jsonObject.getString("carouselImageLocation");
        config.carouselImageDownloadUrlPattern = jsonObject.getString("carouselImageDownloadUrlPattern");
        // Defaults to 30 days in milliseconds, 2,592,000,000, which still fits in a long.
        config.carouselMaxBackgroundTime = jsonObject.optLong("carouselMaxBackgroundTime", TimeUnit.DAYS.toMillis(30));

        // The three disk-space limits default to 200, 100 and 500, and minNeededSpace to 300;
        // minNeededSpace is read as a long but stored as a double.
        config.maxNeededPreviewDiskSpaceSize = jsonObject.has("maxNeededPreviewDiskSpaceSize") ? jsonObject
                .getLong("maxNeededPreviewDiskSpaceSize") : 200;
        config.maxNeededUpdateDiskSpaceSize = jsonObject.has("maxNeededUpdateDiskSpaceSize") ? jsonObject
                .getLong("maxNeededUpdateDiskSpaceSize") : 100;
        config.maxAllowedDiskSpaceSize = jsonObject.has("maxAllowedDiskSpaceSize") ? jsonObject
                .getLong("maxAllowedDiskSpaceSize") : 500;
        config.minNeededSpace = jsonObject.has("minNeededSpace") ? jsonObject.getLong("minNeededSpace") : 300;
        config.splunkLoggingEnabledForVideo = jsonObject.has("splunkLoggingEnabledForVideo")
                && jsonObject.getBoolean("splunkLoggingEnabledForVideo");

        // paywallConfigV3 is required. Its base URL is then used as a format string with the
        // paywall_backstage string resource as argument, so a base URL with no placeholder comes
        // out unchanged.
        config.paywallConfig = ServiceConfigStub.fromJSONObject(jsonObject.getJSONObject("paywallConfigV3"), "playstore");
        config.paywallConfig.setPaywallBaseURL(
                String.format(config.paywallConfig.getPaywallBaseURL(), context.getString(R.string.paywall_backstage)));

        // pushConfigV2 and pushConfigV3 give null when absent, but backendPushConfig is always
        // built, from an empty object when pushConfig is missing.
        config.pushConfig = jsonObject.has("pushConfigV2") ? PushConfigStub.fromJSONObject(jsonObject.getJSONObject("pushConfigV2")) : null;

        config.backendPushConfig = PushConfig.fromJSONObject(jsonObject.has("pushConfig") ? jsonObject.getJSONObject("pushConfig") : new JSONObject());
        config.airshipPushConfig = jsonObject.has("pushConfigV3") ? PushConfigStub.fromJSONObject(jsonObject.getJSONObject("pushConfigV3")) : null;
        // The V3 push config is tagged with the same device id used for logging.
        if (config.airshipPushConfig != null) {
            config.airshipPushConfig.userData = PrefUtils.getUniqueDeviceId(context);
        }

        // When ttsConfig is absent, TextToSpeechConfig.fromJSONObject receives null and decides
        // the result itself.
        config.ttsConfig = TextToSpeechConfig.fromJSONObject(jsonObject.has("ttsConfig") ? jsonObject.getJSONObject("ttsConfig") : null);
        // userPreferenceConfig is required; getJSONObject throws without it.
        config.userPreferenceConfig = UserPreferenceConfig.fromJSONObject(jsonObject.getJSONObject("userPreferenceConfig"));

        JSONObject storeConfig = jsonObject.has("storeConfig") ? jsonObject.getJSONObject("storeConfig") : null;
        JSONObject playstoreConfig = storeConfig != null ? storeConfig.getJSONObject("playstore") : null;
        if (playstoreConfig == null) {
            config.minAppVersion = 0;
            config.appStoreUrl = "market://%s";
        } else {
            config.minAppVersion = playstoreConfig.getInt("minimalAppVersion");
            config.appStoreUrl = playstoreConfig.getString("appStoreUrlTemplate");
        }

        // The horoscope and comics endpoints fall back to built-in URLs when their keys are
        // absent.
        config.horoscopeUrl = jsonObject.has("horoscopeUrl") ? jsonObject.getString("horoscopeUrl")
                : "https://www.news.example/wp-stat/apps/national/horoscope.xml";

        config.comicsServiceUrl = jsonObject.has("comicsServiceUrl") ? jsonObject.getString("comicsServiceUrl")
                : "https://comics-api.example/api/v1/comics/";

        // The token is a fixed constant in code; the JSON cannot change it.
        config.comicsServiceToken = "YOUR_COMICS_SERVICE_TOKEN";
        config.contentValidationOn = jsonObject.has("contentValidationOn") && jsonObject.getBoolean("contentValidationOn");

        // A videoConfig value must be a JSON object, or the cast throws ClassCastException rather
        // than JSONException. Missing autoPlay or playAd read as false, and a missing videoConfig
        // gives the no-argument VideoConfig.
        config.videoConfig = jsonObject.has("videoConfig") ?
                new VideoConfig(
                        ((JSONObject) jsonObject.get("videoConfig")).optBoolean("autoPlay", false),
                        ((JSONObject) jsonObject.get("videoConfig")).optBoolean("playAd", false)
                )
                :
                new VideoConfig();

        // getString turns the nested value into JSON text, which Gson maps onto
        // BackendHealthConfig; the field stays null when the key is absent. audioConfig and the
        // unification config below follow the same pattern.
        if (jsonObject.has("backendHealthConfig")) {
            Gson gson = new Gson();
            config.backendHealthConfig = gson.fromJson(jsonObject.getString("backendHealthConfig"), BackendHealthConfig.class);
        }

        if (jsonObject.has("audioConfig")) {
            Gson gson = new Gson();
            config.audioConfig = gson.fromJson(jsonObject.getString("audioConfig"), AudioConfig.class);
        }

        // Absent gives 0.
        config.savedArticleLogFrequencyDays = jsonObject.has("savedArticleLogFrequencyDays") ? jsonObject.getInt("savedArticleLogFrequencyDays") : 0;

        // optLong falls back to the field's current value, the 30-minute default set at
        // construction.
        config.contentTTL = jsonObject.optLong("contentTTL", config.contentTTL);

        parsePrivacyConfig(config, jsonObject);

        // Default batch size is 10.
        config.maxGAUploadEventsBatchSize = jsonObject.has("maxGAUploadEventsBatchSize") ? jsonObject.getInt("maxGAUploadEventsBatchSize") : 10;

        // Always non-null: a default AppUpdateConfig is used when the key is absent.
        config.appUpdateConfig = jsonObject.has("appUpdateConfig")
                ? AppUpdateConfig.fromJSONObject(jsonObject.getJSONObject("appUpdateConfig"))
                : new AppUpdateConfig();

        // Without this key onboardingConfigs stays null and getOnboardingConfig returns null for
        // every id.
        if (jsonObject.has("onboardingConfigs")) {
            config.processOnboardingConfigs(jsonObject.getJSONArray("onboardingConfigs"));
        }

        config.isPostTvEnabled = jsonObject.optBoolean("isPostTvEnabled", false);
        config.isUnificationEnabled = jsonObject.optBoolean("isUnificationEnabled", false);
        // This key is snake_case, unlike the other keys.
        if (jsonObject.has("unification_onboarding_config")) {
            Gson gson = new Gson();
            config.unificationOnboardingConfig = gson.fromJson(jsonObject.getString("unification_onboarding_config"), UnificationOnboardingConfig.class);
        }

        return config;
    }

    /**
     * Replaces any previous map. An entry that throws JSONException is reported and skipped, an
     * entry whose id is null is dropped, and a repeated id keeps the later entry.
     */
    private void processOnboardingConfigs(JSONArray jsonOnboardingConfigs) {
        onboardingConfigs = new HashMap<String, OnboardingConfig>();
        for (int i = 0; i < jsonOnboardingConfigs.length(); i++) {
            OnboardingConfig config = null;
            try {
                config = OnboardingConfig.fromJSONObject(jsonOnboardingConfigs.getJSONObject(i));
                if (config.getId() != null) {
                    onboardingConfigs.put(config.getId(), config);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    /**
     * Without privacyConfig the settings stay null; inside it every text key is optional and
     * becomes an empty string when absent.
     */
    private static void parsePrivacyConfig(Config config, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("privacyConfig")) {
            JSONObject privacyConfigJsonObject = jsonObject.getJSONObject("privacyConfig");
            String title = privacyConfigJsonObject.optString("title", "");
            String body = privacyConfigJsonObject.optString("body", "");
            String account = privacyConfigJsonObject.optString("account", "");
            String switchOn = privacyConfigJsonObject.optString("switchTextOn", "");
            String switchOff = privacyConfigJsonObject.optString("switchTextOff", "");
            String bottom = privacyConfigJsonObject.optString("bottom", "");
            config.privacySettingsConfig = new PrivacySettingsFragment.Config(title, body, account, switchOn, switchOff,
                    bottom);
        }
    }

    /**
     * Fills the prepared template with the URL-encoded query for %s, then the page number and page
     * size for the two %d slots, using Locale.US so digits stay ASCII on any device locale.
     * Returns null when the template or the query is null. Example: with q=%s&page=%d&size=%d,
     * createSearchURL("red car", 2, 20) gives q=red+car&page=2&size=20, since URLEncoder turns the
     * space into a plus.
     */
    public String createSearchURL(String query, int pageNumber, int pageSize) {
        try {
            return searchURL != null && query != null ?
                    String.format(Locale.US, searchURL, URLEncoder.encode(query, "UTF-8"), pageNumber, pageSize) : null;
        } catch (UnsupportedEncodingException e) { // This should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the fixed section map used during parsing: one entry keyed horoscopes, wrapped as
     * unmodifiable so callers cannot add sections.
     */
    public static Map<String, SectionConfig> getConfig() {

        Map<String, SectionConfig> config = new HashMap<String, SectionConfig>(1);
        String name = "horoscopes";
        SectionConfig value = new SectionConfig(name, "Horoscopes", false);

        config.put(name, value);

        return Collections.unmodifiableMap(config);
    }

    /**
     * Builds sections in array order and then puts the horoscopes entry, which replaces any JSON
     * section with that id but keeps its place. A repeated id overwrites the earlier value while
     * keeping the first position. An element that is not an object throws JSONException, and the
     * result is unmodifiable.
     */
    public static Map<String, SectionConfig> parseSections(JSONArray jsonConfig) throws JSONException {
        int length = jsonConfig.length();
        // A capacity of twice the count stays under the default 0.75 load factor, so the map never
        // resizes while filling.
        Map<String, SectionConfig> config = new LinkedHashMap<String, SectionConfig>(length * 2);

        for (int i = 0; i < length; i++) {
            JSONObject jsonArticle = jsonConfig.getJSONObject(i);
            SectionConfig sectionConfig = null;
            if (jsonArticle != null) {
                sectionConfig = new SectionConfig(jsonArticle);
            }
            if (sectionConfig != null) {
                config.put(sectionConfig.getId(), sectionConfig);
            }
        }

        String name = "horoscopes";
        SectionConfig value = new SectionConfig(name, "Horoscopes", false);

        config.put(name, value);

        return Collections.unmodifiableMap(config);
    }

    /**
     * Null when bundleConfigs was an empty array.
     */
    public BundleConfig[] getBundleConfigs() {
        return bundleConfigs;
    }

    /**
     * Null when limitedBundleConfigs was absent or empty.
     */
    public BundleConfig[] getLimitedBundleConfigs() {
        return limitedBundleConfigs;
    }

    public boolean getPageViewFilterEnabled() {
        return pageViewFilterEnabled;
    }

    /**
     * 0 when the key is absent.
     */
    public double getPageViewFilteringPercentage() {
        return pageViewFilteringPercentage;
    }

    public boolean isSplunkLoggingEnabledForVideo() {
        return splunkLoggingEnabledForVideo;
    }

    public String getSectionsServiceUrl() {
        return sectionsServiceUrl;
    }

    public String getImageServiceUrlPattern() {
        return imageServiceUrlPattern;
    }

    public String getDataServiceUrlPattern() {
        return dataServiceUrlPattern;
    }

    public String getCarouselImageLocation() {
        return carouselImageLocation;
    }

    public String getCarouselImageDownloadUrlPattern() {
        return carouselImageDownloadUrlPattern;
    }

    public String getVimeoBaseURL() {
        return vimeoBaseURL;
    }

    public String getLiveBlogServiceURL() {
        return liveBlogServiceURL;
    }

    public int getArticleReadTimeout() {
        return articleReadTimeout;
    }

    /**
     * Null when syncConfigs was an empty array.
     */
    public SyncConfig getSyncConfig() {
        return syncConfigs;
    }

    /**
     * After parsing, always the unmodifiable horoscopes-only map from getConfig.
     */
    public Map<String, SectionConfig> getSections() {
        return sections;
    }

    /**
     * Null when any part of the logger block failed to parse.
     */
    public LoggerConfig getLoggerConfig() {
        return loggerConfig;
    }

    public String getPrivacyPolicyURL() {
        return privacyPolicyURL;
    }

    public String getTermsOfServiceURL() {
        return termsOfServiceURL;
    }

    public String getThirdPartyPartnersURL() {
        return thirdPartyPartnersURL;
    }

    public String getFaqURL() {
        return faqURL;
    }

    public String getNoticeOfCollectionUrl() {
        return noticeOfCollectionUrl;
    }

    public int getAdFrequency() {
        return adFrequency;
    }

    public String getAdPushUrl() {
        return adPushUrl;
    }

    public long getMaxNeededPreviewDiskSpaceSize() {
        return maxNeededPreviewDiskSpaceSize;
    }

    public int getMaxTimeToSwitch3G() {
        return maxTimeToSwitch3G;
    }

    public long getMaxNeededUpdateDiskSpaceSize() {
        return maxNeededUpdateDiskSpaceSize;
    }

    public long getMaxAllowedDiskSpaceSize() {
        return maxAllowedDiskSpaceSize;
    }

    /**
     * Never null after a successful parse, because paywallConfigV3 is required and its base URL is
     * rewritten during parsing.
     */
    public ServiceConfigStub getPaywallConfig() {
        return paywallConfig;
    }

    /**
     * 0 when storeConfig is absent.
     */
    public int getMinAppVersion() {
        return minAppVersion;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public String getBreakingNewsSectionId() {
        return breakingNewsSectionId;
    }

    public String getWidgetSection() {
        return widgetSection;
    }

    public long getCarouselMaxBackgroundTime() {
        return carouselMaxBackgroundTime;
    }


    public long getAdTagUpdateInterval() {
        return adTagUpdateInterval;
    }

    public int getNotifyExpiredIntervalInDays() {
        return notifyExpiredIntervalInDays;
    }


    public String getHouseAdSection() {
        return houseAdSection;
    }

    public String getHoroscopeUrl() {
        return horoscopeUrl;
    }

    public String getComicsServiceUrl() {
        return comicsServiceUrl;
    }

    /**
     * Always the fixed constant set during parsing.
     */
    public String getComicsServiceToken() {
        return comicsServiceToken;
    }

    public boolean isContentValidationOn() {
        return contentValidationOn;
    }

    public String getTopStoriesSectionId() {
        return topStoriesSectionId;
    }

    /**
     * 300 when the key is absent.
     */
    public double getMinNeededSpace() {
        return minNeededSpace;
    }

    public String getCommentsUrlParams() {
        return commentsUrlParams;
    }

    public String getCommentsUrlHost() {
        return commentsUrlHost;
    }

    /**
     * Never null: a default VideoConfig is built when the key is absent.
     */
    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    /**
     * Null when backendHealthConfig is absent.
     */
    public BackendHealthConfig getBackendHealthConfig() {
        return backendHealthConfig;
    }

    public String getAudioLegacyPageUrl() {
        return audioLegacyPageUrl;
    }

    /**
     * Null when audioConfig is absent.
     */
    public AudioConfig getAudioConfig() { return audioConfig; }

    public int getSavedArticleLogFrequencyDays() {
        return savedArticleLogFrequencyDays;
    }

    /**
     * In milliseconds; 1,800,000 when the key is absent.
     */
    public long getContentTTL() {
        return contentTTL;
    }

    /**
     * Null when privacyConfig is absent.
     */
    public PrivacySettingsFragment.Config getPrivacySettingsConfig() {
        return privacySettingsConfig;
    }

    public int getMaxGAUploadEventsBatchSize() {
        return maxGAUploadEventsBatchSize;
    }

    public AppUpdateConfig getAppUpdateConfig() {
        return appUpdateConfig;
    }

    public boolean isPostTvEnabled() {
        return isPostTvEnabled;
    }

    public boolean isUnificationEnabled() {
        return isUnificationEnabled;
    }

    /**
     * Null when unification_onboarding_config is absent.
     */
    public UnificationOnboardingConfig getUnificationOnboardingConfig() {
        return unificationOnboardingConfig;
    }
}
