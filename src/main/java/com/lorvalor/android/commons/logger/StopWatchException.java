package com.lorvalor.android.commons.logger;

/**
 * A custom exception for use within the stopwatch.
 */
public final class StopWatchException extends Exception {


    /**
     * Constructor - Builds an exception with a custom error message.
     *
     * @param errMsg_ - the error message from the caller.
     */
    public StopWatchException(String errMsg_) {
        // Only the message is kept; no cause is attached.
        super(errMsg_);
    }

}
