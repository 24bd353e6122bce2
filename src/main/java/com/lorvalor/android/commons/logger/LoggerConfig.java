/*
 * Plain settings object that RemoteLog.init installs; RemoteLog reads its switches on every log
 * call.
 */
package com.lorvalor.android.commons.logger;

/** Settings of the remote logger, read from the app config. */
public class LoggerConfig {
    public String loggingId;
    /**
     * Null makes RemoteLog rotate its file at 64 KiB.
     */
    public Integer fileSizeThreshold;
    public String appName;
    public boolean isRemoteLoggingActive;
    public boolean isErrorLoggingActive;
    public boolean isPaywallLoggingActive;
    public boolean isDebugLoggingActive;
    public boolean isVerboseLoggingActive;
    public boolean isMetricsLoggingActive;
    public boolean isMetricsSamplingActive;
    /**
     * RemoteLog reads values up to 1 as fractions, so the default 0.5 samples 50 % of ids; larger
     * values are read as percentages.
     */
    public double metricsSamplingRate = 0.5;
    public int numberOfLogFolders;
    public String sumoHttpURL;
    public String splunkHttpURL;
    public String splunkToken;
    public boolean isSplunkLoggingActive;
    public boolean isSumoLoggingActive;
    public boolean isSplunkSamplingActive;
    public double splunkSamplingRate;
}
