/*
 * Turns video activity into events and queues them for sending. track builds an event from a
 * video's identifiers and passes it to logVideoEvent. For a video-start event, logVideoEvent first
 * fills the shared table of 25, 50 and 75 percent milestones. It then submits a
 * SplunkLoggingRunnable to the tracker's executor.
 */
package com.evrerel.mediaplayer.tracker;

import com.evrerel.mediaplayer.model.Video;
import com.evrerel.mediaplayer.model.VideoEvent;
import com.evrerel.mediaplayer.services.SplunkLoggingRunnable;

import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;

public class WapoEventLogger {
    public WapoTracker wapoTracker;

    /**
     * Static, so it is shared by all instances; TreeMap keeps the keys in ascending order.
     */
    public static final NavigableMap<Integer, TrackPercentage> VIDEO_TRACKING_MAP = new TreeMap<Integer, TrackPercentage>();

    private static void initVideoTrackingMap() {
        VIDEO_TRACKING_MAP.put(25, new TrackPercentage(MetricsTrackingEvent.VIDEO_PLAYED_25));
        VIDEO_TRACKING_MAP.put(50, new TrackPercentage(MetricsTrackingEvent.VIDEO_PLAYED_50));
        VIDEO_TRACKING_MAP.put(75, new TrackPercentage(MetricsTrackingEvent.VIDEO_PLAYED_75));
    }

    public final void track(Video video, MetricsTrackingEvent metricsTrackingEvent) {
        // Does nothing when logging is disabled or there is no video.
        if (wapoTracker.isSplunkLoggingEnabled() && video != null) {
            VideoEvent.Builder videoBuilder = new VideoEvent.Builder(metricsTrackingEvent.toString(), new Date().getTime());
            videoBuilder.uuid = video.uuid;
            videoBuilder.videoUrl = video.streamUrl;
            videoBuilder.articleUrl = video.articleUrl;
            videoBuilder.wapoPlayerMode = video.wapoPlayerMode;
            logVideoEvent(videoBuilder.build());
        }
    }

    /**
     * Ignores the enabled flag itself; callers such as track and VideoDownloadService check it
     * first.
     */
    public final void logVideoEvent(VideoEvent videoEvent) {
        // Sending event to Metrics
        if (videoEvent.evtType != null && videoEvent.evtType.equalsIgnoreCase(MetricsTrackingEvent.VIDEO_STARTED.toString())) {
            // put replaces entries with the same key, so repeated starts still leave exactly three
            // entries.
            initVideoTrackingMap();
        }

        wapoTracker.submitRunnable(new SplunkLoggingRunnable(videoEvent, wapoTracker));
    }

    public static final class TrackPercentage {
        public MetricsTrackingEvent event;

        private TrackPercentage(MetricsTrackingEvent event) {
            this.event = event;
        }
    }
}
