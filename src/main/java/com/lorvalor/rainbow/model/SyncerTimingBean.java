/*
 * Collects per-section sync measurements in public mutable fields that callers fill directly, and
 * renders them as text. debugToString gives a short form with the section name and push trigger,
 * and metricsToString gives a comma-separated key=value listing of every field.
 */
package com.lorvalor.rainbow.model;

public class SyncerTimingBean {

    public String sectionName;
    public long downloadTime;
    public long dataFileSplitTime;
    public long indexFileSplitTime;
    public long dataProcessingTime;
    public long imageProcessingTime;
    public long layoutProcessingTime;
    public long totalProcessingTime;
    public long totalSectionSyncTime;
    public float wifiSpeed;
    public boolean preview;
    public boolean initialSyncRound;
    public boolean foreground;
    public boolean isTriggeredByPush;

    public String debugToString() {
        return "sectionName=" +sectionName +",isTriggeredByPush=" + isTriggeredByPush;
    }

    /**
     * Keys are snake_case for the timings but camelCase for the flags. The last entries are joined
     * by a bare comma rather than a comma and space, e.g.
     * "...,foreground=true,isTriggeredByPush=false", so anything parsing this text must accept
     * both separators.
     */
    public String metricsToString() {
        final StringBuilder b = new StringBuilder();
        b.append( "sectionName=" ).append(sectionName).append(", ");
        b.append("download_time=" ).append(downloadTime).append(", ");
        b.append("data_files_split_time=" ).append(dataFileSplitTime).append(", ");
        b.append("index_file_split_time=" ).append(indexFileSplitTime).append(", ");
        b.append("data_processing_time=" ).append(dataProcessingTime).append(", ");
        b.append("image_processing_time=" ).append(imageProcessingTime).append(", ");
        b.append("layout_processing_time=" ).append(layoutProcessingTime).append(", ");
        b.append("total_processing_time=" ).append(totalProcessingTime).append(", ");
        b.append("total_section_sync_time=" ).append(totalSectionSyncTime).append(", ");
        b.append("preview=" ).append(preview).append(", ");
        b.append("wifiSpeed=" ).append(wifiSpeed).append(", ");
        b.append("initialSyncRound=" ).append(initialSyncRound).append(",");
        b.append("foreground=" ).append(foreground).append(",");
        b.append("isTriggeredByPush=" ).append(isTriggeredByPush);

        return b.toString();
    }
}
