/*
 * Keeps timers in a two-level map, key then name, guarded by the class lock. A timer is started,
 * can gain extra text, and is stopped; stopTimingEventAndLog then writes one metrics line through
 * RemoteLog.m and removes either the timer or its whole key.
 */
package com.lorvalor.android.commons.logger;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named timers grouped under a key; stopping one logs its duration as a metric. */
public final class EventTimerLog {
    private static final Map<String, Map<String, StopWatch>> TIMERS = new HashMap<>();

    private EventTimerLog() {}

    public static void startTimingEvent(String key, String name) {
        startTimingEvent(key, name, null);
    }

    public static synchronized void startTimingEvent(String key, String name, String extraMessage) {
        Map<String, StopWatch> group = TIMERS.get(key);
        // Starting a name that already exists replaces its timer. Each group keeps its names in
        // start order.
        if (group == null) TIMERS.put(key, group = new LinkedHashMap<>());
        StopWatch watch = new StopWatch(true);
        watch.extraMessage = extraMessage;
        group.put(name, watch);
    }

    public static synchronized void appendNewMessageTimingEvent(String key, String name, String message) {
        StopWatch watch = find(key, name);
        // Text is joined with no separator, so "a=1" then "b=2" gives "a=1b=2".
        if (watch != null) watch.extraMessage = watch.extraMessage == null ? message : watch.extraMessage + message;
    }

    public static synchronized void stopTimingEvent(String key, String name) {
        StopWatch watch = find(key, name);
        // Stopping a timer twice, or naming an unknown key or name, does nothing.
        if (watch != null && !watch.isStopped()) watch.stop();
    }

    public static void stopTimingEventAndLog(String key, String name, Context context, boolean clearKey) {
        stopTimingEventAndLog(key, name, context, clearKey, null);
    }

    /** Stops the timer and logs it; with clearKey every timer under the key is dropped afterwards. */
    public static void stopTimingEventAndLog(String key, String name, Context context, boolean clearKey, String extraMessage) {
        String line;
        synchronized (EventTimerLog.class) {
            StopWatch watch = find(key, name);
            if (watch == null) return;
            if (!watch.isStopped()) watch.stop();
            // With stopTimeInMillis 120, stored text "src=cache" and extra "hit", the line reads:
            // event="load", duration=120, src=cache, hit.
            line = "event=\"" + name + "\", duration=" + (long) watch.stopTimeInMillis
                    + (watch.extraMessage != null ? ", " + watch.extraMessage : "")
                    + (extraMessage != null ? ", " + extraMessage : "");
            // find succeeded, so the group exists here. Without clearKey, a group emptied by this
            // removal stays in the map.
            if (clearKey) TIMERS.remove(key); else TIMERS.get(key).remove(name);
        }
        // Logged after the lock is released, so writing the file does not block other timer calls.
        RemoteLog.m("EventTimerLog", line, context, "timing");
    }

    /** Drops every timer under the key. */
    public static synchronized void dumpTimers(String key) {
        TIMERS.remove(key);
    }

    private static StopWatch find(String key, String name) {
        Map<String, StopWatch> group = TIMERS.get(key);
        return group == null ? null : group.get(name);
    }
}
