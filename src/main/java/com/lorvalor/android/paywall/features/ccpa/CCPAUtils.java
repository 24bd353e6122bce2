/*
 * Stores and reads the CCPA ads opt-out flag in the paywall's shared preferences, and applies it
 * by adding a restricted-data-processing parameter to ad URLs.
 */
package com.lorvalor.android.paywall.features.ccpa;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lorvalor.android.paywall.PaywallService;

/** The CCPA ads-tracking opt-out. */
public final class CCPAUtils {
    static final String KEY_OPTED_OUT = "pw_ccpa_ads_opt_out";

    private CCPAUtils() {
    }

    public static boolean hasUserOptedOutCCPAAdsTracking(Context context) {
        // The same key as isCCPAOptedOut, read through a context instead of PaywallService, so it
        // works before init.
        return prefs(context).getBoolean(KEY_OPTED_OUT, false);
    }

    public static void setHasUserOptedOutCCPAAdsTracking(Context context, boolean optedOut) {
        prefs(context).edit().putBoolean(KEY_OPTED_OUT, optedOut).apply();
    }

    public static boolean isCCPAOptedOut() {
        SharedPreferences prefs = PaywallService.getSharedPreferences();
        // Before PaywallService.init there are no preferences, so this reports not opted out.
        return prefs != null && prefs.getBoolean(KEY_OPTED_OUT, false);
    }

    /** Adds the restricted-data-processing flag to an ad request when the user opted out. */
    public static String appendCCPAQueryParameterToUrl(String url) {
        if (url == null || !isCCPAOptedOut()) return url;
        // Appends rdp=1, keeping existing parameters, for example "a=1" becomes "a=1&rdp=1". A
        // null URL or no opt-out returns the input unchanged.
        return Uri.parse(url).buildUpon().appendQueryParameter("rdp", "1").build().toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PaywallService.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
