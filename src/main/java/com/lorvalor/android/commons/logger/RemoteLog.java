/*
 * Every level method logs to logcat first, then passes the same text to write. write appends it to
 * the file only when remote logging is on, that level's flag is on, and a context is given.
 * Metrics lines can also be thinned by a sampling check tied to loggingId. init swaps the config
 * as a whole through a volatile field, so each call reads either the old settings or the new ones.
 */
package com.lorvalor.android.commons.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Logs to logcat and, when the config turns remote logging on, appends lines to a file under
 * files/wp-remote-logger; full files are gzipped into its "compressed" folder for LogFileUploader.
 */
public final class RemoteLog {
    private static final String TAG = "RemoteLog";
    private static final int DEFAULT_THRESHOLD = 64 * 1024;
    private static final RemoteLog INSTANCE = new RemoteLog();

    /**
     * Starts with every switch off, so nothing reaches the file until init supplies a config.
     */
    public volatile LoggerConfig config = new LoggerConfig();

    public static RemoteLog getInstance() {
        return INSTANCE;
    }

    public static void init(LoggerConfig loggerConfig) {
        if (loggerConfig != null) {
            // A null config is ignored and the current one is kept.
            INSTANCE.config = loggerConfig;
        }
    }

    public static void d(String msg, Context ctx) { d(TAG, msg, ctx, "debug"); }
    public static void d(String msg, Context ctx, String category) { d(TAG, msg, ctx, category); }
    public static void d(String tag, String msg, Context ctx, String category) {
        Log.d(tag, msg);
        write(ctx, INSTANCE.config.isDebugLoggingActive, "DEBUG", tag, msg, category);
    }

    public static void v(String msg, Context ctx) { v(TAG, msg, ctx, "verbose"); }
    public static void v(String tag, String msg, Context ctx, String category) {
        Log.v(tag, msg);
        write(ctx, INSTANCE.config.isVerboseLoggingActive, "VERBOSE", tag, msg, category);
    }

    public static void e(String msg, Context ctx) { e(TAG, msg, ctx, "app_error"); }
    public static void e(String msg, Context ctx, String category) { e(TAG, msg, ctx, category); }
    public static void e(String tag, String msg, Context ctx, String category) {
        Log.e(tag, msg);
        write(ctx, INSTANCE.config.isErrorLoggingActive, "ERROR", tag, msg, category);
    }

    public static void p(String tag, String msg, Context ctx, String category) {
        Log.i(tag, msg);
        write(ctx, INSTANCE.config.isPaywallLoggingActive, "PAYWALL", tag, msg, category);
    }

    public static void m(String msg, Context ctx, String category) { m(TAG, msg, ctx, category); }
    public static void m(String tag, String msg, Context ctx, String category) {
        Log.i(tag, msg);
        LoggerConfig c = INSTANCE.config;
        // With sampling off, every metrics line passes this check. With sampling on, a given id
        // and rate always give the same answer.
        boolean on = c.isMetricsLoggingActive && (!c.isMetricsSamplingActive || isSampled(c.metricsSamplingRate, 7));
        write(ctx, on, "METRICS", tag, msg, category);
    }

    /** Whether this device falls in the sampled share of devices that send logs to Splunk. */
    public static boolean isSampledForSplunkLogging(Context ctx) {
        LoggerConfig c = INSTANCE.config;
        return !c.isSplunkSamplingActive || isSampled(c.splunkSamplingRate, 13);
    }

    private static boolean isSampled(double rate, int salt) {
        String id = INSTANCE.config.loggingId;
        // Without a loggingId, no device is sampled.
        if (id == null) return false;
        // The bucket runs from 0 to 99.99. For example, a remainder of -4321 becomes bucket 43.21,
        // which passes a rate of 0.5 (read as 50) but not 0.4 (read as 40).
        double bucket = Math.abs((id.hashCode() * 31 + salt) % 10000) / 100.0;
        return bucket < (rate <= 1 ? rate * 100 : rate);
    }

    /**
     * Synchronized so that appends and the gzip-then-delete step from different threads do not
     * interleave on current.log.
     */
    private static synchronized void write(Context ctx, boolean levelOn, String level, String tag, String msg, String category) {
        LoggerConfig c = INSTANCE.config;
        if (!c.isRemoteLoggingActive || !levelOn || ctx == null) return;
        try {
            File dir = new File(ctx.getFilesDir(), "wp-remote-logger");
            File compressed = new File(dir, "compressed");
            // mkdirs also creates wp-remote-logger; if the folders cannot be made, the line is
            // dropped.
            if (!compressed.isDirectory() && !compressed.mkdirs()) return;
            File file = new File(dir, "current.log");
            // A new formatter on each call gives local time with milliseconds and the zone offset.
            String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
            // Opened in append mode and closed after each line.
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(time + " level=" + level + " app=" + c.appName + " id=" + c.loggingId + " category=" + category
                        + " tag=" + tag + " " + msg + "\n");
            }
            int threshold = c.fileSizeThreshold != null ? c.fileSizeThreshold : DEFAULT_THRESHOLD;
            // With the default of 65,536, the write that brings the file to 65,536 bytes or more
            // triggers compression. The file is then deleted, so the next line starts a new one.
            if (file.length() >= threshold) {
                // Named by the current time in milliseconds, so the archives sort by when they
                // were made.
                File out = new File(compressed, System.currentTimeMillis() + ".log.gz");
                try (InputStream in = new FileInputStream(file); OutputStream gz = new GZIPOutputStream(new FileOutputStream(out))) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) gz.write(buf, 0, n);
                }
                file.delete();
            }
        } catch (Exception ex) {
            // Exceptions are only logged here, not passed on to the caller.
            Log.w(TAG, "could not write log file", ex);
        }
    }
}
