/*
 * Mutable progress snapshot with two task counters and two completion flags. The setters and the
 * public fields write the same values, and nothing checks that completedTaskCount stays within
 * totalDownloadTasks. toString prints all four, e.g. 4 of 10 tasks done.
 */
package com.lorvalor.rainbow.event;

/**
 * Generic event reporting download and sync progress.
 */
public final class ProgressUpdateEvent {

    public int totalDownloadTasks;
    public int completedTaskCount;
    public boolean processBundleComplete;
    public boolean syncFinished;

    public final void setTotalDownloadTasks(int totalDownloadTasks) {
        this.totalDownloadTasks = totalDownloadTasks;
    }

    public final void setCompletedTaskCount(int count) {
        this.completedTaskCount = count;
    }

    @Override
    public final String toString() {
        return "ProgressUpdateEvent{" +
                "totalDownloadTasks=" + totalDownloadTasks +
                ", completedTaskCount=" + completedTaskCount +
                ", processBundleComplete=" + processBundleComplete +
                ", syncFinished=" + syncFinished +
                '}';
    }
}
