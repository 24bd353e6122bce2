// Stand-in for the comScore Analytics SDK (com.comscore, not served): keeps its settings and session state, sends nothing.
package com.comscore.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class comScore {
    private static final Map<String, String> LABELS = new HashMap<>();
    private static Context appContext;
    private static String customerC2, publisherSecret;
    private static int autoUpdateInterval;
    private static boolean debug, foreground;

    private comScore() {}

    public static synchronized void setAppContext(Context context) { appContext = context; }
    public static synchronized void setCustomerC2(String c2) { customerC2 = c2; }
    public static synchronized void setPublisherSecret(String secret) { publisherSecret = secret; }
    /**
     * foregroundOnly is dropped and no timer starts; the real SDK sends an update every
     * intervalSeconds.
     */
    public static synchronized void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) { autoUpdateInterval = intervalSeconds; }
    public static synchronized void setLabels(HashMap<String, String> labels) { LABELS.putAll(labels); }
    public static synchronized void setLabel(String name, String value) { LABELS.put(name, value); }
    public static synchronized void setDebug(boolean enabled) { debug = enabled; }
    public static synchronized void hidden() {}
    public static synchronized void onEnterForeground() { foreground = true; }
    public static synchronized void onExitForeground() { foreground = false; }
}
