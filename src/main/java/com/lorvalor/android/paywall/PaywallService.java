/*
 * Keeps the paywall's shared state in static fields set by init: the app connector, tracking
 * hooks, billing helper and preferences file. It also keeps one instance holding the config, the
 * article meter and the cookies service. Premium status combines the signed-in account's access
 * level with the cached store subscription. shouldShowPaywall and isAtLimit return false when the
 * config is off or the user is premium, and otherwise defer to MeteringService. init must run
 * before getInstance or any static getter returns non-null, and the constructor reads the static
 * preferences, so init assigns them first.
 */
package com.lorvalor.android.paywall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorvalor.android.paywall.auth.AuthHelper;
import com.lorvalor.android.paywall.billing.StoreBillingHelper;
import com.lorvalor.android.paywall.helper.WpPaywallHelper;
import com.lorvalor.android.paywall.metering.MeteringService;
import com.lorvalor.android.paywall.newdata.model.ArticleStub;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;
import com.lorvalor.android.paywall.newdata.model.ServiceConfigStub;
import com.lorvalor.android.paywall.newdata.model.Subscription;
import com.lorvalor.android.paywall.newdata.model.SubscriptionInfo;
import com.lorvalor.android.paywall.newdata.model.WpUser;
import com.lorvalor.android.paywall.reminder.ReminderScreenConfig;

import java.text.DateFormat;
import java.util.Date;

/**
 * The paywall: meter, subscription state and session. The app creates it once with init(); the
 * store and the account server are not reachable here, so purchases and sign-in answer unpaid and
 * signed-out, and the meter is what decides whether the paywall shows.
 */
public class PaywallService {
    /**
     * One preferences file shared with AuthHelper, CCPAUtils and the billing helpers, so all their
     * keys live in the same store.
     */
    public static final String PREFS_NAME = "pw_prefs_name";
    /**
     * Written by setFreeTrialSubscriptionVerified as true only for a successful result.
     */
    static final String KEY_FREE_TRIAL_VERIFIED = "pw_free_trial_verified";

    /**
     * Null until the first init; each later init replaces it.
     */
    private static PaywallService instance;
    private static PaywallConnector connector;
    private static PaywallOmniture omniture;
    private static StoreBillingHelper billingHelper;
    private static SharedPreferences sharedPreferences;

    private final Context context;
    private ServiceConfigStub config;
    private final MeteringService meteringService;
    public final CookiesService cookiesService;
    public boolean loginDialogEnabled;
    public ReminderScreenConfig reminderScreenConfig;

    private PaywallService(Context context, ServiceConfigStub config) {
        // Holding the application context keeps the service from keeping an Activity alive.
        this.context = context.getApplicationContext();
        this.cookiesService = new CookiesService();
        // The MeteringService constructor also registers itself as the static instance behind
        // getCurrentArticleCount and hasBeenPaywalled. It reads the static sharedPreferences,
        // which init assigns just before constructing.
        this.meteringService = new MeteringService(sharedPreferences, config);
        // Hands the config to the meter again and derives reminderScreenConfig from it.
        setConfig(config);
    }

    /**
     * Synchronized so concurrent calls don't interleave the static assignments. Each call builds a
     * new billing helper and instance, but meter counts and purchases stay in preferences.
     */
    public static synchronized PaywallService init(Context context, PaywallConnector paywallConnector,
                                                   PaywallOmniture paywallOmniture, ServiceConfigStub config) {
        connector = paywallConnector;
        omniture = paywallOmniture;
        // Must come before the next two lines, which both read this static.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        billingHelper = new StoreBillingHelper(sharedPreferences);
        instance = new PaywallService(context, config);
        return instance;
    }

    public static PaywallService getInstance() {
        return instance;
    }

    public static PaywallConnector getConnector() {
        return connector;
    }

    public static PaywallOmniture getOmniture() {
        return omniture;
    }

    public static StoreBillingHelper getBillingHelper() {
        return billingHelper;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /** The signed-in account, or null when nobody is signed in. */
    public static WpUser getLoggedInUser() {
        return WpPaywallHelper.getLoggedInUser();
    }

    /** Free-trial subscriptions are verified by the store; without one the answer is unverified. */
    public static PaywallResult verifyFreeTrialSubscriptionImpl(boolean force, boolean fromPromo) {
        // With no connector the result is unverified rather than an exception.
        Subscription trial = connector == null ? null : connector.getFreeTrialSub();
        boolean ok = trial != null && trial.isVerified() && trial.isActive();
        return new PaywallResult(ok, ok ? null : "No verified free-trial subscription");
    }

    public static void setFreeTrialSubscriptionVerified(PaywallResult result) {
        if (sharedPreferences != null) {
            // A null result is stored as false; before init nothing is written.
            sharedPreferences.edit().putBoolean(KEY_FREE_TRIAL_VERIFIED, result != null && result.isSuccess()).apply();
        }
    }

    public void setConfig(ServiceConfigStub config) {
        this.config = config;
        meteringService.setConfig(config);
        // A null config also clears the reminder config.
        reminderScreenConfig = config == null ? null : config.getReminderScreenConfig();
    }

    public ServiceConfigStub getConfig() {
        return config;
    }

    public ReminderScreenConfig getReminderScreenConfig() {
        return reminderScreenConfig;
    }

    public MeteringService getMeteringServiceInstance() {
        return meteringService;
    }

    public boolean isTurnedOn() {
        // A null config counts as turned off.
        return config != null && config.isPwTurnedOn();
    }

    public boolean isWpUserLoggedIn() {
        return getLoggedInUser() != null;
    }

    /** A signed-in account with access, or an active store subscription. */
    public boolean isPremiumUser() {
        WpUser user = getLoggedInUser();
        // A null access level or "NONE" grants nothing here. For example, a user with "NONE" is
        // still premium when isSubActive finds an active cached subscription.
        if (user != null && user.getAccessLevel() != null && !"NONE".equals(user.getAccessLevel())) return true;
        return isSubActive();
    }

    public boolean isSubActive() {
        // cachedSubscription also returns null when the stored SKU is not a valid subscription
        // SKU.
        Subscription subscription = billingHelper == null ? null : billingHelper.cachedSubscription();
        return subscription != null && subscription.isActive();
    }

    public boolean isSubscriptionTerminated() {
        return hasSubStatus("TERMINATED");
    }

    public boolean isSubscriptionSuspended() {
        return hasSubStatus("SUSPENDED");
    }

    private boolean hasSubStatus(String status) {
        WpUser user = getLoggedInUser();
        // The account's status is checked first and case-insensitively, so "terminated" matches. A
        // non-matching or null status falls through to the store subscription's state.
        if (user != null && status.equalsIgnoreCase(user.getSubStatus())) return true;
        Subscription subscription = billingHelper == null ? null : billingHelper.cachedSubscription();
        return subscription != null && status.equalsIgnoreCase(subscription.getSubState());
    }

    /** Whether the paywall is due for this article, without counting it. */
    public boolean shouldShowPaywall(String sectionId, ArticleStub stub) {
        // Example with a limit of 5 and 5 distinct articles stored: a new link returns true, while
        // a link already on the meter returns false.
        return isTurnedOn() && !isPremiumUser() && meteringService.isOverLimit(sectionId, stub);
    }

    /** Counts the article on the meter; true when the meter's limit stops it. */
    public boolean isAtLimit(String sectionId, ArticleStub stub) {
        if (!isTurnedOn() || isPremiumUser()) return false;
        boolean atLimit = meteringService.countArticle(sectionId, stub);
        // Reports the meter count even when the article was stopped, so tracking sees the count at
        // the moment of the paywall.
        if (omniture != null) omniture.setMeterValue(String.valueOf(MeteringService.getCurrentArticleCount()));
        return atLimit;
    }

    public String getUUID() {
        WpUser user = getLoggedInUser();
        return user == null ? null : user.getUuid();
    }

    public String getTokenResponseJson() {
        return AuthHelper.getInstance(context).getTokenResponseJson();
    }

    /** Asks the store to confirm this device's subscription; unpaid without a cached receipt. */
    public PaywallResult verifyDeviceSubscription(boolean force) {
        // Uses billingHelper without a null check, so init must have run.
        Subscription subscription = billingHelper.cachedSubscription();
        boolean ok = subscription != null && subscription.isActive() && subscription.isVerified();
        return new PaywallResult(ok, ok ? null : "No verified subscription on this device");
    }

    public SubscriptionInfo getSubscriptionInfo() {
        Subscription subscription = billingHelper.cachedSubscription();
        WpUser user = getLoggedInUser();
        String username = user == null ? null : user.getDisplayName();
        if (subscription == null) return new SubscriptionInfo(null, null, username);
        Long expiry = subscription.getExpirationDate();
        // Expiry milliseconds are formatted as a medium date in the default locale. Without a
        // subscription, only the username is filled in.
        return new SubscriptionInfo(subscription.getStoreSKU(),
                expiry == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expiry)), username);
    }

    /** Clears the session: token, account and the paywall's view of them. */
    public void logOutCurrentUser() {
        AuthHelper.getInstance(context).clearSession();
        WpPaywallHelper.setLoggedInUser(null);
        // After the session is cleared, isPremiumUser depends only on the cached store
        // subscription, so the app learns whether this device still has premium.
        if (connector != null) connector.onSubscriptionStatusChanged(isPremiumUser());
    }

    /** Sends the CCPA choices to the account server; only a signed-in account has any to send. */
    public void makeSaveIdentityPreferencesCallIfConditionsAreMet() {
        // With no signed-in user this only logs a debug line.
        if (!isWpUserLoggedIn() && connector != null) {
            connector.logD("PaywallService", "identity preferences kept locally: no signed-in user");
        }
    }

    public void handlePaywallActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK refreshes premium status, whatever the requestCode; paywallClosed still
        // follows for every result.
        if (resultCode == Activity.RESULT_OK && connector != null) {
            connector.onSubscriptionStatusChanged(isPremiumUser());
        }
        if (connector != null) connector.paywallClosed();
    }
}
