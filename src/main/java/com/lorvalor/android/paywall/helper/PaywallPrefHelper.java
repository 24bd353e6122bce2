/*
 * Keeps paywall state in a private preferences file: a missing-refresh-token flag and the last
 * subscription verification time. getInstance must run first, since every static accessor reads
 * the field it sets.
 */
package com.lorvalor.android.paywall.helper;

import android.content.Context;
import android.content.SharedPreferences;

public final class PaywallPrefHelper {

    private static PaywallPrefHelper instance = null;
    public static SharedPreferences paywallPreferences;

    /**
     * Only the first call's Context is used; later calls return the same instance unchanged.
     */
    public static PaywallPrefHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PaywallPrefHelper();
            paywallPreferences = context.getSharedPreferences("pw_prefs_name", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public static void setPrefIsUserMissingRefreshToken() {
        // Nothing here clears this flag; apply saves it asynchronously.
        paywallPreferences.edit().putBoolean("isUserMissingRefreshToken", true)
                .apply();
    }

    public static boolean isUserMissingRefreshToken() {
        return paywallPreferences.getBoolean("isUserMissingRefreshToken", false);
    }

    public static long getLastVerifyUserTime() {
        // Returns 0 if no verification time was ever stored.
        return paywallPreferences.getLong("verifyUserSubLastTime", 0);
    }

    public static void setPrefVerifyUserLastTime(long timeMillis) {
        paywallPreferences.edit().putLong("verifyUserSubLastTime", timeMillis)
                .apply();
    }
}
