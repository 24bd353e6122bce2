/*
 * Subclass that injects the shared event-logger singleton before the service starts handling
 * intents.
 */
package com.evrerel.mediaplayer.services;

import com.evrerel.mediaplayer.tracker.WapoEventLogger_;

public final class VideoDownloadService_ extends VideoDownloadService {

    @Override
    public void onCreate() {
        wapoEventLogger = WapoEventLogger_.getInstance_(this);
        super.onCreate();
    }
}
