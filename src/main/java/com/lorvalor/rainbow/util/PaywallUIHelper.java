/*
 * Decides which paywall-related prompts to show. It draws on the application's paywall connector,
 * a stored next-check time, and a default-preferences flag recording whether the user has seen the
 * cross-platform access message.
 */
package com.lorvalor.rainbow.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorvalor.android.paywall.helper.WpPaywallHelper;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.RainbowPaywallConnector;

public final class PaywallUIHelper {

    /**
     * A compile-time false constant, so shouldShowCrossPlatformAccessMessage returns false and its
     * other checks are not run.
     */
    public static final boolean isAmazonBuild = false;
    public final Context applicationContext;

    public PaywallUIHelper(Context context) {
        // The stored application context is used for every preference read and write in this
        // class.
        applicationContext = context.getApplicationContext();
    }

    /**
     * True only when Utils.IS_AMAZON_BUILD is set, the paywall is enabled, the user is not premium
     * and has never had the D1 subscription, and the expiry-date variance is strictly between 0
     * and 30. For example, 29 qualifies but 0 and 30 do not.
     */
    public static boolean isDollarOneActive() {

        RainbowPaywallConnector paywallConnector =
            RainbowApplication.getInstance().getPaywallConnector();

        if (Utils.IS_AMAZON_BUILD && RainbowPaywallConnector.isPaywallEnabled() &&
            !paywallConnector.isPremiumUser() && !paywallConnector.everSubscribedD1Sub()) {
            long dayVariation = paywallConnector.expDateVariance();
            if (dayVariation > 0 && dayVariation < 30L) {
                return true;
            }
        }
        return false;
    }

    public final boolean shouldShowBlueBadgeForDollarOne() {
        // The stored next-check time is compared first, so the connector is queried only while
        // that time is still in the future.
        return PrefUtils.getNextCheckTime(applicationContext) > System.currentTimeMillis() && isDollarOneActive();
    }

    public final boolean shouldShowCrossPlatformAccessMessage() {
        return isAmazonBuild && !isUserLearnedCrossPlatformAccess() && hasSubscriptionWithoutAccount();
    }

    /**
     * Checks whether the user has a premium subscription but no logged-in account.
     *
     * @return true if the paywall connector reports a premium user and no user is logged in,
     * else false.
     */
    private static boolean hasSubscriptionWithoutAccount() {
        return RainbowApplication.getInstance().getPaywallConnector().isPremiumUser() &&
            WpPaywallHelper.getLoggedInUser() == null;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following read here sees the new value.
     */
    public final void setUserLearnedCrossPlatformAccess(boolean isCrossPlatformMessageRead) {
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .edit()
            .putBoolean("USER_LEARNED_CROSS_PLATFORM_ACCESS", isCrossPlatformMessageRead)
            .apply();
    }

    /**
     * Defaults to false when nothing is stored, so the message counts as unseen until the flag is
     * set.
     */
    private boolean isUserLearnedCrossPlatformAccess() {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getBoolean("USER_LEARNED_CROSS_PLATFORM_ACCESS", false);
    }

}
