/*
 * Reads the app's own version from the package manager, names the active network type as a short
 * string, and builds intents that open a web address.
 */
package com.evrerel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/** App and intent helpers. */
public final class Util {
    private Util() {}

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Looks up the app's own package. On failure the version getters fall back to 0 and an
            // empty name.
            return null;
        }
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /** "wifi", "mobile" (with its subtype), "other" or "none". */
    public static String detectConnectionType(Context context) {
        // A null context or a missing service counts as no connection. A mobile network adds its
        // subtype name, for example "mobile LTE".
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "mobile " + info.getSubtypeName();
        return "other";
    }

    /** An ACTION_VIEW intent for a web address (a missing scheme becomes http). */
    public static Intent createWebIntent(String url, Context context) {
        String u = url == null ? "" : url.trim();
        if (!u.contains("://")) u = "http://" + u;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Like createWebIntent, limited to apps that can browse. */
    public static Intent createBrowserIntent(String url, Context context) {
        // The category is added to the intent that createWebIntent returns, so the scheme fix and
        // the task flag still apply.
        return createWebIntent(url, context).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
