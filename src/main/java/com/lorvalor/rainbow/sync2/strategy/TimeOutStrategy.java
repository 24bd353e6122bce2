package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

/**
 * To use:
 * Run a strategy and fail the procedure  upon timeout.
 * NOTE: interruption signaling is not implemented
 */
public final class TimeOutStrategy<T> extends Syncer2.SyncerStrategy<T> {
    private final Syncer2.SyncerStrategy<T> sourceStrategy;
    private final long timeOut;

    public TimeOutStrategy(Syncer2.SyncerStrategy<T> sourceStrategy, long timeOut) {
        this.sourceStrategy = sourceStrategy;
        this.timeOut = timeOut;
    }

    @Override
    public T run(Syncer2 syncer) {
        final long start = System.currentTimeMillis();
        // The source always runs to completion; the timeout only decides afterwards whether its
        // result is kept.
        sourceStrategy.process(syncer);
        final T result = sourceStrategy.getPromise();
        final long elapsed = System.currentTimeMillis() - start;
        // A run slower than timeOut milliseconds yields null even if it produced a result.
        return elapsed > this.timeOut ? null : result;
    }
}
