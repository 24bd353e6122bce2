/*
 * Lazily creates the single logger, bound to the application context and wired to the tracker
 * singleton. Later calls return that same instance whatever context they pass.
 */
package com.evrerel.mediaplayer.tracker;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WapoEventLogger_ extends WapoEventLogger {
    private Context context_;

    private WapoEventLogger_(Context context) {
        context_ = context;
    }

    public static WapoEventLogger_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside during construction and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WapoEventLogger_(context.getApplicationContext());
            instance_.wapoTracker = WapoTrackerImpl_.getInstance_(instance_.context_);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static WapoEventLogger_ instance_ = null;
}
