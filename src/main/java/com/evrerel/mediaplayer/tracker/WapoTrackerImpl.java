/*
 * Backs the tracker interface with state kept partly in static fields, so the base URI builder and
 * the last network name are shared by all instances. The constructor only enables logging. The
 * subclass's init_ must set the context, URI builder, connectivity manager and executor before the
 * getters and submitRunnable are of use.
 */
package com.evrerel.mediaplayer.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.evrerel.mediaplayer.util.Logger;

import java.util.concurrent.ExecutorService;

/**
 * Holds the Splunk logging settings and runs the logging tasks on an executor.
 */
public class WapoTrackerImpl implements WapoTracker {

    public ConnectivityManager connectivityManager;

    Context context;

    public boolean splunkLoggingEnabled;

    static String splunkBaseUrl;
    static Uri.Builder splunkUriBuilder;
    private static String currentNetworkName;

    ExecutorService executorService;


    public WapoTrackerImpl() {
        // Public and mutable, so callers can turn logging off at runtime.
        splunkLoggingEnabled = true;
    }

    @Override
    public final boolean isSplunkLoggingEnabled() {
        return splunkLoggingEnabled;
    }

    @Override
    public final String getCurrentNetworkName() {
        // Without a manager, the last cached name is returned, or null if none was ever read.
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Type names are the framework's labels such as WIFI or MOBILE; with no active network
            // the cached name becomes null.
            currentNetworkName = networkInfo != null ? networkInfo.getTypeName() : null;
        }
        return currentNetworkName;
    }

    @Override
    public final Uri.Builder getSplunkUriBuilder() {
        return splunkUriBuilder;
    }

    @Override
    public final void submitRunnable(Runnable runnable) {
        executorService.submit(runnable);
    }

    /**
     * Returns an empty string if the package is not found or its versionName is null or empty.
     */
    final String getApplicationVersion() {
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            if (isSet(versionName)) {
                appVersion = versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e, "exception");
        }
        return appVersion;
    }

    static boolean isSet(String s) {
        return s != null && s.length() != 0;
    }
}
