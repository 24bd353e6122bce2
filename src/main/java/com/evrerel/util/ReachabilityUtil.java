/*
 * Answers network questions from the system ConnectivityManager's active network and from the
 * global airplane-mode setting.
 */
package com.evrerel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/** Network state queries. */
public final class ReachabilityUtil {
    private ReachabilityUtil() {}

    private static NetworkInfo active(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active; the two callers below then
        // answer false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedOrConnecting(Context context) {
        NetworkInfo info = active(context);
        // Also true while a connection is still being set up, a state that isConnected reports as
        // false.
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isOnWiFi(Context context) {
        return isOnWiFi((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean isOnWiFi(ConnectivityManager cm) {
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected network of the Wi-Fi type counts; a null manager gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // An absent setting reads as 0, that is, off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
