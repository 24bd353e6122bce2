package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

public final class RetryStrategy<T> extends Syncer2.SyncerStrategy<T> {
    private final Syncer2.SyncerStrategy<T> sourceStrategy;
    private final int retryCount;

    public RetryStrategy(Syncer2.SyncerStrategy<T> sourceStrategy, int retryCount) {
        this.sourceStrategy = sourceStrategy;
        this.retryCount = retryCount;
    }

    @Override
    public T run(Syncer2 syncer) {
        /**
         * <P>Retry the wrapped strategy</P>
         * <P>If strategy.result returns null, retry
         * eg, retryCount=1 will run original (1) + 1 Retry,
         * eg: retryCount=2 will run original (1) + 2 Retries,
         * etc
         */
        for(int i = 0; i <= retryCount; i++) {
            sourceStrategy.process(syncer);

            T result = sourceStrategy.getPromise();
            if (result != null) {
                return result;
            }
        }

        // Every attempt produced null.
        return null;
    }
}
