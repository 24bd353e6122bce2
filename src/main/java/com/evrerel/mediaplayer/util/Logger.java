/*
 * Writes messages to Android's log under one fixed tag, at the level the method names. All five
 * methods format through one helper, and the Throwable form also logs the stack trace.
 */
package com.evrerel.mediaplayer.util;

import android.util.Log;

/** Static logger of the player module; arguments are applied with String.format when given. */
public final class Logger {
    private static final String TAG = "MediaPlayer";

    private Logger() {
    }

    /**
     * Without arguments the text is not parsed, so Logger.i("100%") logs "100%" as is, and a null
     * message logs "null".
     */
    private static String format(String msg, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(msg) : String.format(msg, args);
    }

    public static void i(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void e(Throwable t, String msg, Object... args) {
        Log.e(TAG, format(msg, args), t);
    }
}
