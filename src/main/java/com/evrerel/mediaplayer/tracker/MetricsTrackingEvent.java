/*
 * Maps each tracked event to the short code sent as evtType; toString returns that code rather
 * than the constant's name.
 */
package com.evrerel.mediaplayer.tracker;

/**
 * Enum that defines the event names that are used to log the events into Metrics
 */
public enum MetricsTrackingEvent {
    PAGE_VIEW("event1"),
    APP_STARTED("event2"),
    SOCIAL_SHARE("event4"),
    VIDEO_PLAY_CLICKED("event6_5"),
    AD_ERROR("event9996"),
    AD_STARTED("event7"),
    AD_COMPLETED("event8"),
    VIDEO_STARTED("event9"),
    VIDEO_PLAYED_25("event10"),
    VIDEO_PLAYED_50("event11"),
    VIDEO_PLAYED_75("event12"),
    VIDEO_COMPLETED("event13"),
    INSTALL("event14"),
    SECOND_SCREEN_LAUNCH("event23"),
    DESIRED_DOWNLOAD("ptvapp_event1"),
    /**
     * For example, ACTUAL_DOWNLOAD.toString() gives "ptvapp_event2". WapoEventLogger matches
     * evtType against VIDEO_STARTED's code, so changing a code changes that match.
     */
    ACTUAL_DOWNLOAD("ptvapp_event2"),
    DENY_DOWNLOADS("ptvapp_event3"),
    ALLOW_DOWNLOADS("ptvapp_event4"),
    LOGGING_ERROR("event9999");

    private final String event;

    MetricsTrackingEvent(String event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return event;
    }
}
