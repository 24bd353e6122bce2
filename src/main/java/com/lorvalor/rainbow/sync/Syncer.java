/*
 * Holds name constants for sync storage roots, a debug-logging flag and a lock object, all as
 * static state.
 */
package com.lorvalor.rainbow.sync;

import android.util.Log;

public class Syncer {
    private static String ZIP_ROOT = "zips";
    private static String NON_WIFI_ZIP_ROOT = "nonwifizips";
    private static String DRABEBEX_TMP = "zsynctmp";
    private static String IMAGES_ROOT = "images";
    private static String WEB_ROOT = "web";

    protected static final String TAG = Syncer.class.getSimpleName();

    /**
     * Read once when the class loads, so a later change to the log level is not seen until the
     * process restarts.
     */
    static boolean LogDebug = Log.isLoggable(TAG, Log.DEBUG);

    private static final Object DbHelperSync = new Object();
}
