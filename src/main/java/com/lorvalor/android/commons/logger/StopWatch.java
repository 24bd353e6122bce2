package com.lorvalor.android.commons.logger;

/**
 * Class that represents a stop watch.
 */
public final class StopWatch {

    /** the start time of the stopwatch. */
    private long startTime = 0;

    /** the stop time of the stopwatch. */
    double stopTimeInMillis = 0;

    /**
     * the extra message you would like to append to the log.
     */
    String extraMessage;

    public StopWatch(boolean startWatchOnCreate_) {
        if (startWatchOnCreate_) {
            this.startTime = System.nanoTime();
        }
    }

    public StopWatch() {
        this(false);
    }

    public final void stop() {
        // Floating-point division keeps fractions of a millisecond, e.g. 2,500,000 ns becomes 2.5. Without a
        // start time, startTime stays 0.
        this.stopTimeInMillis = (System.nanoTime() - this.startTime) / 1000000.0;
    }

    /**
     * @return true if the stopwatch is stopped, false otherwise.
     */
    public final boolean isStopped() {
        // A stored value of 0 means the watch was never stopped.
        return (stopTimeInMillis != 0);
    }

}
