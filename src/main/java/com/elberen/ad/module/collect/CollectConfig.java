/*
 * Holds settings for collecting items and sending them to a collector, plus two mutable pieces
 * that are shared: a lock and the time of the last collector request. A single instance handed to
 * several GenericCollectRequestProcessor objects serializes their work through the lock. The
 * shared timestamp then throttles their HTTP pushes together rather than one processor at a time.
 */
package com.elberen.ad.module.collect;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

public class CollectConfig implements Serializable {

    /**
     * Compared with strict greater-than against the elapsed time since
     * lastCollectorRequestTimeMillis, so a gap exactly equal to this value still blocks sending.
     */
    private final long minTimeBetweenCollectUrlCallsMilliSeconds;
    /**
     * Batch cap measured on the UTF-8 bytes of the stored file texts, not on the re-serialized
     * JSON array that is actually posted.
     */
    private final int maxBytesPerRequest;
    private final String collectUrl;
    /**
     * Must equal the trimmed response body for a push to count as successful and its files to be
     * deleted.
     */
    private final String collectUrlResponseSuccess;
    private final String storageDir;
    private final long minFileAgeMilliseconds;
    /**
     * Storing stops only when the directory already holds more than this many entries.
     */
    private final int maxFilesToStore;
    private final int urlConnTimeout;
    private final int urlReadTimeout;
    /**
     * Fully qualified name passed to Class.forName to parse each stored file back into an object
     * before sending.
     */
    private final String className;
    /**
     * Processors take this with tryLock around storing and sending, so one shared config runs one
     * processor's work at a time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Starting at zero means the first check compares the current epoch time against the minimum
     * gap, so the first send is not throttled.
     */
    private long lastCollectorRequestTimeMillis = 0l;

    public CollectConfig(long minTimeBetweenCollectUrlCallsMilliSeconds, int maxBytesPerRequest, String collectUrl,
                         String collectUrlResponseSuccess, String storageDir, long minFileAgeMilliseconds, int maxFilesToStore,
                         int urlConnTimeout, int urlReadTimeout, String className) {
        this.minTimeBetweenCollectUrlCallsMilliSeconds = minTimeBetweenCollectUrlCallsMilliSeconds;
        this.maxBytesPerRequest = maxBytesPerRequest;
        this.collectUrl = collectUrl;
        this.collectUrlResponseSuccess = collectUrlResponseSuccess;
        this.storageDir = storageDir;
        this.minFileAgeMilliseconds = minFileAgeMilliseconds;
        this.maxFilesToStore = maxFilesToStore;
        this.urlConnTimeout = urlConnTimeout;
        this.urlReadTimeout = urlReadTimeout;
        this.className = className;
    }

    public long getMinTimeBetweenCollectUrlCallsMilliSeconds() {
        return minTimeBetweenCollectUrlCallsMilliSeconds;
    }

    public int getMaxBytesPerRequest() {
        return maxBytesPerRequest;
    }

    public String getCollectUrl() {
        return collectUrl;
    }

    public String getCollectUrlResponseSuccess() {
        return collectUrlResponseSuccess;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public long getMinFileAgeMilliseconds() {
        return minFileAgeMilliseconds;
    }

    public int getMaxFilesToStore() {
        return maxFilesToStore;
    }

    public int getUrlReadTimeout() { return urlReadTimeout; }

    public int getUrlConnTimeout() { return urlConnTimeout; }

    public String getClassName() { return className; }

    public ReentrantLock getLock() { return lock; }

    public long getLastCollectorRequestTimeMillis() {
        return lastCollectorRequestTimeMillis;
    }

    /**
     * Set just before each HTTP push while the lock is held, so failed pushes also start a new
     * throttle interval.
     */
    public void setLastCollectorRequestTimeMillis(long lastCollectorRequestTimeMillis) {
        this.lastCollectorRequestTimeMillis = lastCollectorRequestTimeMillis;
    }
}
