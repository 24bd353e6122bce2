/*
 * Builds a paywall configuration from a remote JSON object and exposes it through getters.
 * fromJSONObject fills the fields: it reads each key with a default when absent, picks the SKU key
 * by store name, collects string arrays into sets, and parses nested blocks either as JSON objects
 * or by handing their text to Gson. It also wires an OAuth block whose authorization URL suffix is
 * computed at call time from PaywallService state. The nested OAuthConfigStub fingerprints its own
 * JSON with SHA-256, so callers can compare it against the hash that acceptConfiguration saved in
 * shared preferences.
 */
package com.lorvalor.android.paywall.newdata.model;

import android.content.Context;

import com.google.gson.Gson;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.bottomsheet.BottomCtaModel;
import com.lorvalor.android.paywall.metering.MeteringService;
import com.lorvalor.android.paywall.reminder.ReminderScreenConfig;
import com.lorvalor.android.paywall.reminder.acquisition.AcquisitionReminderModel;
import com.lorvalor.android.paywall.util.Util;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConfigStub {

    /**
     * The field default of 20 applies only to instances built with the plain constructor;
     * fromJSONObject always calls setLimit and uses 0 when the key is absent.
     */
    private int limit = 20;
    private boolean pwTurnedOn = false;
    private String paywallBaseURL;
    private String playLicense;
    private String sku;
    private Set<String> validSkuList = null;
    private Set<String> validSixMonthsSkuList = null;
    private int thresholdSec;
    private Set<String> pwOmitSections = null;
    private OAuthConfigStub oAuthConfigStub = null;

    private GroupLimit[] groupLimits = new GroupLimit[0];
    /**
     * These rolling defaults (30 days, 5 articles) survive parsing when their keys are missing.
     */
    private int maxRollingDays = 30;
    private int maxRollingArticleLimit = 5;
    private boolean isRollingMeterEnabled = false;
    private boolean isGroupLimitEnabled = false;
    private NativePaywallModel nativePaywallModelUnauthenticated;
    private NativePaywallModel nativePaywallModelAuthenticatedNoSubscription;
    private NativePaywallModel nativePaywallModelAuthenticatedExpired;

    private NativePaywallModel nativePaywallModelUnauthenticatedSubscriberOnlyContent;
    private NativePaywallModel nativePaywallModelAuthenticatedSubscriberOnlyContent;

    private NativePaywallModel nativePaywallModelUnauthenticatedActiveSubscriptionSubscriberOnlyFeature;
    private NativePaywallModel nativePaywallModelUnauthenticatedNoSubscriptionSubscriberOnlyFeature;
    private NativePaywallModel nativePaywallModelAuthenticatedNoSubscriptionSubscriberOnlyFeature;
    private NativePaywallModel nativePaywallModelAuthenticatedExpiredSubscriberOnlyFeature;
    private NativePaywallModel nativePaywallModelOnboarding;

    private ReminderScreenConfig reminderScreenConfig;
    private AcquisitionReminderModel acquisitionReminderModel;
    private BottomCtaModel bottomCtaModel;
    /**
     * Created eagerly so getSameSiteEnabled never dereferences null; parsing only overrides its
     * same-site flag when the cookies block carries that key.
     */
    private CookieConfig cookieConfig = new CookieConfig();

    public void setPaywallBaseURL(String paywallBaseURL) {
        this.paywallBaseURL = paywallBaseURL;
    }

    public String getPaywallBaseURL() {
        return paywallBaseURL;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isPwTurnedOn() {
        return pwTurnedOn;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPwTurnedOn(boolean pwTurnedOn) {
        this.pwTurnedOn = pwTurnedOn;
    }

    public String getPlayLicense() {
        return playLicense;
    }

    public void setPlayLicense(String playLicense) {
        this.playLicense = playLicense;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Parses every section in one pass and throws JSONException when a present key holds a value
     * that cannot be read as the requested type, e.g. "limit": "abc" fails getInt. The store
     * argument selects which SKU key is read. Absent keys fall back to defaults, empty sets or
     * null models, so the native paywall models, the acquisition reminder and the bottom CTA can
     * come back null from their getters.
     */
    public static ServiceConfigStub fromJSONObject(JSONObject jsonObject, String store) throws JSONException {

        ServiceConfigStub serviceConfigStub = new ServiceConfigStub();

        // A missing "on" key leaves the paywall off.
        serviceConfigStub.setPwTurnedOn(jsonObject.has("on") && jsonObject.getBoolean("on"));
        serviceConfigStub.setLimit(jsonObject.has("limit") ? jsonObject.getInt("limit") : 0);
        // The default base URL contains a %s format placeholder.
        serviceConfigStub.setPaywallBaseURL(jsonObject.has("paywallBaseUrl") ? jsonObject.getString("paywallBaseUrl") : "https://subscribe.news.example/%s/rest/");
        serviceConfigStub.setPlayLicense(jsonObject.has("playLicense") ? jsonObject.getString("playLicense") : "");

        // The first store match is case-sensitive while the "playstore" match ignores case, so
        // "PlayStore" reads playStoreSku but a differently cased first-store value falls through
        // to the generic SKU key.
        if ("samsung".equals(store)) {
            serviceConfigStub.setSku(jsonObject.has("samsungSku") ? jsonObject.getString("samsungSku") : "");
        } else if ("playstore".equalsIgnoreCase(store)) {
            serviceConfigStub.setSku(jsonObject.has("playStoreSku") ? jsonObject.getString("playStoreSku") : "");
        } else {
            // Any other store value, including null, reads the generic "SKU" key and defaults to
            // monthly_all_access, whereas the store-specific keys default to an empty string.
            serviceConfigStub.setSku(jsonObject.has("SKU") ? jsonObject.getString("SKU") : "monthly_all_access");
        }

        // Small table for a handful of entries; duplicates in the array collapse into one element.
        Set<String> validSkuList = new HashSet<>(5, 1);

        JSONArray array = jsonObject.optJSONArray("validSKUs");

        // A missing, non-array or empty validSKUs value yields the single default SKU, so this set
        // is never empty after parsing.
        if (array == null || array.length() <= 0) {
            validSkuList.add("monthly_all_access");
        } else {
            for (int i = 0; i < array.length(); i++) {
                // JSON null entries are skipped rather than added.
                if(!array.isNull(i)){
                    validSkuList.add(array.getString(i));
                }
            }
        }
        serviceConfigStub.setValidSkuList(validSkuList);

        Set<String> validSixMonthsSkuList = new HashSet<>(5, 1);

        JSONArray sixMonthssArray = jsonObject.optJSONArray("validSixMonthSKUs");
        // Unlike validSKUs, no default is added here, so an absent list leaves an empty, non-null
        // set.
        if (sixMonthssArray != null && sixMonthssArray.length() > 0) {
            for (int i = 0; i < sixMonthssArray.length(); i++) {
                if(!sixMonthssArray.isNull(i)){
                    validSixMonthsSkuList.add(sixMonthssArray.getString(i));
                }
            }
        }
        serviceConfigStub.setValidSixMonthsSkuList(validSixMonthsSkuList);
        // Defaults to 5 when the key is missing.
        serviceConfigStub.thresholdSec = jsonObject.has("freeThresholdSec")
                ? jsonObject.getInt("freeThresholdSec")
                : 5;

        Set<String> pwOmitSectionList = new HashSet<>(5, 1);

        JSONArray pwOmitSectionsArray = jsonObject.optJSONArray("omitPwSectionsList");

        // Sections to omit follow the same rules: null entries dropped, and an empty set when the
        // list is absent.
        if (pwOmitSectionsArray != null && pwOmitSectionsArray.length() > 0) {
            for (int i = 0; i < pwOmitSectionsArray.length(); i++) {
                if(!pwOmitSectionsArray.isNull(i)){
                    pwOmitSectionList.add(pwOmitSectionsArray.getString(i));
                }
            }
        }
        serviceConfigStub.setPwOmitSections(pwOmitSectionList);

        if (jsonObject.has("oAuthConfigStub")) {
            JSONObject oAuthConfigStubJSON = jsonObject.getJSONObject("oAuthConfigStub");
            // The suffix generator runs each time getAuthorizationUrl is called, not here, so the
            // suffix reflects premium and paywall state at request time.
            OAuthConfigStub oAuthConfigStub = new OAuthConfigStub(oAuthConfigStubJSON,
                    new OAuthConfigStub.AuthorizationUrlSuffixGenerator() {

                        @Override
                        public String getSuffix() {
                            // Premium users take precedence and get "&purchased=true" even if they
                            // have also been paywalled; otherwise the static paywalled flag
                            // decides between "&paywalled=true" and an empty suffix.
                            if(PaywallService.getInstance().isPremiumUser()){
                                return "&purchased=true";
                            }
                            PaywallService.getInstance().getMeteringServiceInstance();
                            if(MeteringService.hasBeenPaywalled()){
                                return "&paywalled=true";
                            } else {
                                return "";
                            }
                        }
                    });
            serviceConfigStub.setOAuthConfigStub(oAuthConfigStub);
        }

        Gson gson = new Gson();
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // disables group limits and keeps the empty array default. A present value is read as text
        // and handed to Gson to map into GroupLimit[].
        String groupLimits = jsonObject.isNull("groupLimits")
                ? null
                : jsonObject.getString("groupLimits");
        if(null != groupLimits) {
            serviceConfigStub.groupLimits = gson.fromJson(groupLimits, GroupLimit[].class);
            serviceConfigStub.isGroupLimitEnabled = true;
        } else {
            serviceConfigStub.isGroupLimitEnabled = false;
        }

        // The maxRollingDays check below runs after this one and assigns the flag again, so the
        // final value follows whether that key is present; e.g. maxRollingArticleLimit 3 with no
        // maxRollingDays key ends with the flag false but the limit stored as 3.
        if (jsonObject.has("maxRollingArticleLimit")) {
            serviceConfigStub.maxRollingArticleLimit = jsonObject.getInt("maxRollingArticleLimit");
            serviceConfigStub.isRollingMeterEnabled = true;
        } else {
            serviceConfigStub.isRollingMeterEnabled = false;
        }

        if (jsonObject.has("maxRollingDays")) {
            serviceConfigStub.maxRollingDays = jsonObject.getInt("maxRollingDays");
            serviceConfigStub.isRollingMeterEnabled = true;
        } else {
            serviceConfigStub.isRollingMeterEnabled = false;
        }


        // Each native paywall model is null when its key is absent; a present key whose value is
        // not a JSON object makes getJSONObject throw and aborts the whole parse.
        serviceConfigStub.nativePaywallModelUnauthenticated = jsonObject.has("nativePaywallModelUnauthenticated")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelUnauthenticated"))
                : null;
        serviceConfigStub.nativePaywallModelAuthenticatedNoSubscription = jsonObject.has("nativePaywallModelAuthenticatedNoSubscription")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelAuthenticatedNoSubscription"))
                : null;
        serviceConfigStub.nativePaywallModelAuthenticatedExpired = jsonObject.has("nativePaywallModelAuthenticatedExpired")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelAuthenticatedExpired"))
                : null;

        serviceConfigStub.nativePaywallModelUnauthenticatedSubscriberOnlyContent = jsonObject.has("nativePaywallModelUnauthenticatedSubscriberOnlyContent")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelUnauthenticatedSubscriberOnlyContent"))
                : null;
        serviceConfigStub.nativePaywallModelAuthenticatedSubscriberOnlyContent = jsonObject.has("nativePaywallModelAuthenticatedSubscriberOnlyContent")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelAuthenticatedSubscriberOnlyContent"))
                : null;

        serviceConfigStub.nativePaywallModelUnauthenticatedActiveSubscriptionSubscriberOnlyFeature = jsonObject.has("nativePaywallModelUnauthenticatedActiveSubscriptionSubscriberOnlyFeature")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelUnauthenticatedActiveSubscriptionSubscriberOnlyFeature"))
                : null;

        serviceConfigStub.nativePaywallModelUnauthenticatedNoSubscriptionSubscriberOnlyFeature = jsonObject.has("nativePaywallModelUnauthenticatedNoSubscriptionSubscriberOnlyFeature")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelUnauthenticatedNoSubscriptionSubscriberOnlyFeature"))
                : null;

        serviceConfigStub.nativePaywallModelAuthenticatedNoSubscriptionSubscriberOnlyFeature = jsonObject.has("nativePaywallModelAuthenticatedNoSubscriptionSubscriberOnlyFeature")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelAuthenticatedNoSubscriptionSubscriberOnlyFeature"))
                : null;

        serviceConfigStub.nativePaywallModelAuthenticatedExpiredSubscriberOnlyFeature = jsonObject.has("nativePaywallModelAuthenticatedExpiredSubscriberOnlyFeature")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelAuthenticatedExpiredSubscriberOnlyFeature"))
                : null;

        serviceConfigStub.nativePaywallModelOnboarding = jsonObject.has("nativePaywallModelOnboarding")
                ? NativePaywallModel.fromJSONObject(jsonObject.getJSONObject("nativePaywallModelOnboarding"))
                : null;

        // reminderScreen, acquisitionReminder and bottomCta are read as strings and deserialized
        // by the same Gson instance into their model classes.
        if (jsonObject.has("reminderScreen")) {
            String reminderScreen = jsonObject.getString("reminderScreen");
            serviceConfigStub.reminderScreenConfig = gson.fromJson(reminderScreen,ReminderScreenConfig.class);
        } else {
            // Without a reminderScreen key a config is synthesized with reminders enabled, so a
            // missing key still yields a config object.
            serviceConfigStub.reminderScreenConfig = new ReminderScreenConfig();
            serviceConfigStub.reminderScreenConfig.enabled = true;
            // one day in milliseconds
            serviceConfigStub.reminderScreenConfig.frequency = 86400000L;
        }

        // Unlike the reminder screen, an absent acquisitionReminder or bottomCta key leaves its
        // model null.
        if (jsonObject.has("acquisitionReminder")) {
            String acquisitionReminder = jsonObject.getString("acquisitionReminder");
            serviceConfigStub.acquisitionReminderModel = gson.fromJson(acquisitionReminder,AcquisitionReminderModel.class);
        }

        if(jsonObject.has("bottomCta")){
            String bottomCtaModel = jsonObject.getString("bottomCta");
            serviceConfigStub.bottomCtaModel = gson.fromJson(bottomCtaModel, BottomCtaModel.class);
        }

        if(jsonObject.has("cookies")){
            JSONObject cookieConfig = jsonObject.getJSONObject("cookies");
            if(cookieConfig.has("sameSiteEnabled")){
                // optBoolean falls back to false when the value cannot be read as a boolean; an
                // absent key leaves the CookieConfig default untouched.
                boolean isSameSiteEnabled = cookieConfig.optBoolean("sameSiteEnabled", false);
                serviceConfigStub.cookieConfig.setSameSiteEnabled(isSameSiteEnabled);
            }
        }

        return serviceConfigStub;
    }

    public void setValidSkuList(Set<String> validSkuList) {
        this.validSkuList = validSkuList;
    }

    public Set<String> getValidSkuList() {
        return validSkuList;
    }

    public void setValidSixMonthsSkuList(Set<String> validSixMonthsSkuList) {
        this.validSixMonthsSkuList = validSixMonthsSkuList;
    }

    public Set<String> getValidSixMonthsSkuList() {
        return validSixMonthsSkuList;
    }

    public int getThresholdSec() {
        return thresholdSec;
    }

    public void setPwOmitSections(Set<String> pwOmitSections) {
        this.pwOmitSections = pwOmitSections;
    }

    public Set<String> getPwOmitSections() {
        return pwOmitSections;
    }

    public GroupLimit[] getGroupLimits() {
        return groupLimits;
    }

    public int getMaxRollingDays() {
        return this.maxRollingDays;
    }

    public int getMaxRollingArticleLimit() {
        return this.maxRollingArticleLimit;
    }

    public NativePaywallModel getNativePaywallModelUnauthenticated() {
        return nativePaywallModelUnauthenticated;
    }

    public NativePaywallModel getNativePaywallModelAuthenticatedNoSubscription() {
        return nativePaywallModelAuthenticatedNoSubscription;
    }

    public NativePaywallModel getNativePaywallModelAuthenticatedExpired() {
        return nativePaywallModelAuthenticatedExpired;
    }

    public NativePaywallModel getNativePaywallModelUnauthenticatedSubscriberOnlyContent() {
        return nativePaywallModelUnauthenticatedSubscriberOnlyContent;
    }

    public NativePaywallModel getNativePaywallModelAuthenticatedSubscriberOnlyContent() {
        return nativePaywallModelAuthenticatedSubscriberOnlyContent;
    }

    public NativePaywallModel getNativePaywallModelUnauthenticatedActiveSubscriptionSubscriberOnlyFeature() {
        return nativePaywallModelUnauthenticatedActiveSubscriptionSubscriberOnlyFeature;
    }

    public NativePaywallModel getNativePaywallModelUnauthenticatedNoSubscriptionSubscriberOnlyFeature() {
        return nativePaywallModelUnauthenticatedNoSubscriptionSubscriberOnlyFeature;
    }

    public NativePaywallModel getNativePaywallModelAuthenticatedNoSubscriptionSubscriberOnlyFeature() {
        return nativePaywallModelAuthenticatedNoSubscriptionSubscriberOnlyFeature;
    }

    public NativePaywallModel getNativePaywallModelAuthenticatedExpiredSubscriberOnlyFeature() {
        return nativePaywallModelAuthenticatedExpiredSubscriberOnlyFeature;
    }

    public NativePaywallModel getNativePaywallModelOnboarding() {
        return nativePaywallModelOnboarding;
    }

    public boolean isRollingMeterEnabled() {
        return isRollingMeterEnabled;
    }

    public boolean isGroupLimitEnabled() {
        return isGroupLimitEnabled;
    }

    public OAuthConfigStub getOAuthConfigStub() {
        return oAuthConfigStub;
    }

    public void setOAuthConfigStub(OAuthConfigStub oAuthConfigStub) {
        this.oAuthConfigStub = oAuthConfigStub;
    }

    public ReminderScreenConfig getReminderScreenConfig() {
        return reminderScreenConfig;
    }

    public AcquisitionReminderModel getAcquisitionReminderModel() {
        return acquisitionReminderModel;
    }

    public BottomCtaModel getBottomCtaModel() {
        return bottomCtaModel;
    }

    /**
     * Delegates to the eagerly created CookieConfig, so it also works on instances that were never
     * parsed.
     */
    public boolean getSameSiteEnabled() {
        return cookieConfig.getSameSiteEnabled();
    }

    /**
     * Holds the OAuth endpoints from the oAuthConfigStub block, builds the full authorization URL
     * with query parameters on demand, and tracks whether this block differs from the last one
     * accepted on the device by comparing SHA-256 fingerprints.
     */
    public static class OAuthConfigStub {

        private String authorizationUrl;
        private String authorizationScope;
        private String authorizationState;
        private String tokenUrl;
        private String profileUrl;
        private String revokeUrl;
        private String migrateUrl;
        private String appType;
        private String saveIdentityPreferencesUrl;

        /**
         * Preference key under which acceptConfiguration stores the hash and
         * hasConfigurationChanged reads it back.
         */
        private static final String KEY_LAST_HASH = "lastHash";
        private static final String OS_TYPE = "&ostype=android";

        private String configHash;
        private AuthorizationUrlSuffixGenerator generator;

        /**
         * Missing endpoint keys become empty strings. The scope is fixed, and the state is a
         * random UUID drawn once, so it stays the same for this object's lifetime but differs
         * between parses. The hash covers the whole incoming JSON text, so a change to any field,
         * including ones not read here, alters it.
         */
        OAuthConfigStub(JSONObject json, AuthorizationUrlSuffixGenerator generator) throws JSONException {
            authorizationUrl = json.has("authorizationUrl") ? json.getString("authorizationUrl") : "";
            authorizationScope = "profile_access_scope";
            authorizationState = UUID.randomUUID().toString();
            tokenUrl = json.has("tokenUrl") ? json.getString("tokenUrl") : "";
            profileUrl = json.has("profileUrl") ? json.getString("profileUrl") : "";
            revokeUrl = json.has("revokeUrl") ? json.getString("revokeUrl") : "";
            migrateUrl = json.has("migrateUrl") ? json.getString("migrateUrl") : "";
            appType = json.has("appType") ? json.getString("appType") : "";
            configHash = getSha256(json.toString());

            this.generator = generator;
            this.saveIdentityPreferencesUrl = json.has("saveIdentityPreferencesUrl") ? json.getString("saveIdentityPreferencesUrl") : "https://subscribe.news.example/user/save-identity-preferences";
        }

        public String getAuthorizationUrl() {
            // Appends parameters in a fixed order: OS type, optional app type, device type, the
            // generator suffix, device id, a fresh request id and app version. Every appended part
            // begins with "&", so the parameters join onto whatever query string the configured
            // URL already carries. Each call draws a new request id, so successive results differ.
            return authorizationUrl + OS_TYPE + getAppType() + getDeviceType() + (generator == null ? "" : generator.getSuffix()) + getDeviceID() + getRequestID() + getAppVersion();
        }

        public String getBaseAuthorizationUrl() {
            return authorizationUrl;
        }

        public String getAuthorizationScope() {
            return authorizationScope;
        }

        public String getAuthorizationState() {
            return authorizationState;
        }

        public String getTokenUrl() {
            return tokenUrl;
        }

        public String getProfileUrl() {
            return profileUrl;
        }

        public String getRevokeUrl() {
            return revokeUrl;
        }

        public String getMigrateUrl() {
            return migrateUrl;
        }

        private String getAppType() {
            // Adds the parameter only when appType is non-empty; e.g. "web" gives "&apptype=web".
            return appType.isEmpty() ? "" : "&apptype=" + appType;
        }

        public String getSaveIdentityPreferencesUrl() {
            return saveIdentityPreferencesUrl;
        }

        private String getDeviceType() {
            return Util.isAmazonDevice() ? "&devicetype=kindle" : "&devicetype=playstore";
        }
        private String getDeviceID() {
            // Reads from PaywallService's connector on every call rather than caching the value.
            return "&device_id=" + PaywallService.getConnector().getDeviceId();
        }

        private String getRequestID() {
            return "&request_id=" + UUID.randomUUID().toString();
        }

        private String getAppVersion() {
            return "&appversion=" + PaywallService.getConnector().getAppVersion();
        }

        /**
         * getBytes uses the platform default charset. Any failure, such as a missing SHA-256
         * provider, is rethrown unchecked from the constructor and so aborts fromJSONObject.
         */
        private String getSha256(String string) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] bytes = string.getBytes();
                md.update(bytes);
                return bytesToHex(md.digest());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private String bytesToHex(byte[] bytes) {
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving zero-padded pairs: byte 0x0a becomes 266, "10a", then "0a"; byte -1 masks
                // to 255, becomes 511, "1ff", then "ff".
                builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return builder.toString();
        }

        /**
         * Records this block's hash as seen. apply writes to disk asynchronously but updates the
         * in-memory preferences at once, so a following hasConfigurationChanged returns false.
         */
        public void acceptConfiguration(Context context) {
            context.getSharedPreferences("pw_prefs_name", Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_HASH, configHash)
                    .apply();
        }

        private String getLastKnownConfigHash(Context context) {
            return context.getSharedPreferences("pw_prefs_name", Context.MODE_PRIVATE)
                    .getString(KEY_LAST_HASH, null);
        }

        /**
         * True when no hash has been stored yet, since equals(null) is false, or when the stored
         * hash differs from this object's.
         */
        public boolean hasConfigurationChanged(Context context) {
            String lastKnownConfigHash = getLastKnownConfigHash(context);
            return !configHash.equals(lastKnownConfigHash);
        }

        /**
         * fromJSONObject implements this inline, and its result is inserted in the middle of the
         * authorization URL.
         */
        interface AuthorizationUrlSuffixGenerator{
            String getSuffix();
        }

    }
}
