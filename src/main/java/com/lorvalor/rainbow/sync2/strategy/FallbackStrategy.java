/*
 * Runs a primary strategy and, when a caller-supplied detector judges its promised result a
 * failure, runs a second strategy and returns that one's result instead. The fallback's result is
 * returned as-is, without being checked.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

public final class FallbackStrategy<T> extends Syncer2.SyncerStrategy<T> {
    private final Syncer2.SyncerStrategy<T> sourceStrategy;
    private final Syncer2.SyncerStrategy<T> fallBackSourceStrategy;
    private final FailDetector<T> failDetector;

    /**
     * Decides from the primary strategy's result alone whether the fallback must run.
     */
    public interface FailDetector<T> {
        boolean isFailed(T result);
    }

    public FallbackStrategy(Syncer2.SyncerStrategy<T> sourceStrategy, Syncer2.SyncerStrategy<T> fallBackSourceStrategy,
                            FailDetector<T> failDetector){
        this.sourceStrategy = sourceStrategy;
        this.fallBackSourceStrategy = fallBackSourceStrategy;
        this.failDetector = failDetector;
    }

    @Override
    public T run(Syncer2 syncer) {
        // process must come before getPromise, because the promise is read from the strategy after
        // it has run.
        sourceStrategy.process(syncer);
        T result = (T) sourceStrategy.getPromise();
        // Only the detector decides whether the fallback runs; the fallback is never invoked
        // otherwise.
        if(failDetector.isFailed(result)){
            fallBackSourceStrategy.process(syncer);
            result = (T) fallBackSourceStrategy.getPromise();
        }
        return result;
    }
}
