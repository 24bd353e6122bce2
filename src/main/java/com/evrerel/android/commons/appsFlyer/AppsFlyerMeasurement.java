/*
 * Forwards an event name and its value map unchanged to the AppsFlyer library's shared instance;
 * the class keeps no state.
 */
package com.evrerel.android.commons.appsFlyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/** Sends app events to AppsFlyer. */
public final class AppsFlyerMeasurement {
    private AppsFlyerMeasurement() {}

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
    }
}
