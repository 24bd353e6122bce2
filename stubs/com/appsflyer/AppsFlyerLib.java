// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk, not served): accepts the key, tokens and events, sends nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private String devKey;
    private boolean started;

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() { return INSTANCE; }

    public synchronized AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public synchronized void setDebugLog(boolean enabled) {}

    public synchronized void start(Application application) {
        started = devKey != null;
    }

    public void updateServerUninstallToken(Context context, String token) {}

    /**
     * Only logs the name, once start has seen a key; the real SDK sends the event and its values
     * to AppsFlyer.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (started) Log.v("AppsFlyer", "event " + eventName);
    }
}
