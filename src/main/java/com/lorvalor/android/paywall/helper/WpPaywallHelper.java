/*
 * Holds the signed-in account in memory and keeps the identity (CCPA) preferences as Gson JSON in
 * the paywall's shared preferences.
 */
package com.lorvalor.android.paywall.helper;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.features.ccpa.IdentityPreferencesRecord;
import com.lorvalor.android.paywall.newdata.model.WpUser;

/** The session's account and the stored identity (CCPA) preferences. */
public final class WpPaywallHelper {
    static final String KEY_IDENTITY_PREFERENCES = "pw_identity_preferences";
    /**
     * Static and never persisted, so the signed-in account is lost when the process ends;
     * PaywallService reads it for every premium and status check.
     */
    private static WpUser loggedInUser;

    private WpPaywallHelper() {
    }

    public static WpUser getLoggedInUser() {
        return loggedInUser;
    }

    /** Set by a successful sign-in, cleared by sign-out. */
    public static void setLoggedInUser(WpUser user) {
        loggedInUser = user;
    }

    public static IdentityPreferencesRecord getIdentityPreferences() {
        SharedPreferences prefs = PaywallService.getSharedPreferences();
        String json = prefs == null ? null : prefs.getString(KEY_IDENTITY_PREFERENCES, null);
        // Before init or with no stored JSON, no parsing happens.
        IdentityPreferencesRecord record = json == null ? null : new Gson().fromJson(json, IdentityPreferencesRecord.class);
        // A missing record yields a fresh one with every flag "N" and a zero timestamp.
        return record != null ? record : new IdentityPreferencesRecord();
    }

    public static void setIdentityPreferences(IdentityPreferencesRecord record) {
        SharedPreferences prefs = PaywallService.getSharedPreferences();
        // Before PaywallService.init there are no preferences, and the record is dropped.
        if (prefs != null) prefs.edit().putString(KEY_IDENTITY_PREFERENCES, new Gson().toJson(record)).apply();
    }
}
