package com.evrerel.android.commons.appsFlyer;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

/** Starts AppsFlyer for the app and hands it the push token used for uninstall tracking. */
public final class AppsFlyer {
    private AppsFlyer() {}

    public static void init(Application application, String devKey, Boolean debug) {
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        lib.init(devKey, null, application);
        lib.setDebugLog(Boolean.TRUE.equals(debug));
        lib.start(application);
    }

    public static void updateServerUninstallToken(Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }
}
