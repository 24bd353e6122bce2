// Stand-in for the IMA SDK's AdEvent (not served by Maven Central).
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED, STARTED, MIDPOINT, COMPLETED, RESUMED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
