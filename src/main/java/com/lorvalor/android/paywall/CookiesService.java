/*
 * Sets a cookie holding an anonymous id for the install on the paywall's base URL, in the shared
 * WebView cookie store. The id is created and saved on first use.
 */
package com.lorvalor.android.paywall;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.UUID;

/** Cookies the paywall's web pages read. */
public class CookiesService {
    static final String KEY_ANONYMOUS_ID = "pw_anonymous_id";

    /** Gives the web pages a stable anonymous id for this install. */
    public void setAnonymousUserCookie(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PaywallService.PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ANONYMOUS_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply saves in the background; later calls read the same id back from the
            // preferences.
            prefs.edit().putString(KEY_ANONYMOUS_ID, id).apply();
        }
        PaywallService service = PaywallService.getInstance();
        String base = service == null || service.getConfig() == null ? null : service.getConfig().getPaywallBaseURL();
        // Without a PaywallService or a base URL, the id is still saved but no cookie is set.
        if (base == null) return;
        boolean sameSite = service.getConfig().getSameSiteEnabled();
        // SameSite=None requires Secure, so both are appended together when the config enables it.
        CookieManager.getInstance().setCookie(base, "wp_ak_anon=" + id + (sameSite ? "; SameSite=None; Secure" : ""));
    }
}
