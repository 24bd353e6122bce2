/*
 * Event record made through a Builder that needs an event type and time, and leaves every other
 * field optional. The boxed fields stay null when they are not set. Every field is final except
 * userNetworkType, which can still change after build.
 */
package com.evrerel.mediaplayer.model;

import com.evrerel.mediaplayer.tracker.WapoPlayerMode;

public final class VideoEvent {

    public final String evtType;
    public final Long evtTime;
    /**
     * Not final, so it can be changed on an event that is already built.
     */
    public String userNetworkType;
    public final Boolean downloadWifiOnly;
    public final Integer videoDownloadCount;
    public final Long videoDownloadSize;
    public final Long currentStorage;
    public final String uuid;
    public final String videoUrl;
    public final String articleUrl;
    public final WapoPlayerMode wapoPlayerMode;

    /**
     * Copies the values out of the Builder field by field, and unset optional fields come through
     * as null.
     */
    public VideoEvent(Builder builder) {
        this.evtType = builder.evtType;
        this.evtTime = builder.evtTime;
        this.userNetworkType = builder.userNetworkType;
        this.downloadWifiOnly = builder.downloadWifiOnly;
        this.videoDownloadCount = builder.videoDownloadCount;
        this.videoDownloadSize = builder.videoDownloadSize;
        this.currentStorage = builder.currentStorage;
        this.uuid = builder.uuid;
        this.videoUrl = builder.videoUrl;
        this.articleUrl = builder.articleUrl;
        this.wapoPlayerMode = builder.wapoPlayerMode;
    }


    public static final class Builder {
        final String evtType;
        final Long evtTime;

        /**
         * Package-private, so only code in this package can set it before build.
         */
        String userNetworkType;
        public Boolean downloadWifiOnly;
        public Integer videoDownloadCount;
        public Long videoDownloadSize;
        public Long currentStorage;
        public String uuid;
        public String videoUrl;
        public String articleUrl;
        public WapoPlayerMode wapoPlayerMode;

        public Builder(String evtType, Long evtTime) {
            this.evtType = evtType;
            this.evtTime = evtTime;
        }
        public final VideoEvent build() {
            return new VideoEvent(this);
        }
    }


    @Override
    public String toString() {
        // Prints only the type and time, not the optional fields.
        return "VideoEvent{" +
                ", evtType='" + evtType + '\'' +
                ", evtTime='" + evtTime + '\'' +
                '}';
    }
}
