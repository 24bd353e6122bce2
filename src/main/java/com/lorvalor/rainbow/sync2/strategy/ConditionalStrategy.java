/*
 * Runs a wrapped strategy only when its condition reports true, passing its promise through; with
 * a null or false condition nothing runs and the result is null.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

public final class ConditionalStrategy<T> extends Syncer2.SyncerStrategy<T> {
    private final Condition condition;
    private final Syncer2.SyncerStrategy<T> sourceStrategy;

    public ConditionalStrategy(final Syncer2.SyncerStrategy<T> targetStrategy, final Condition condition) {
        this.sourceStrategy = targetStrategy;
        this.condition = condition;
    }

    @Override
    public T run(final Syncer2 syncer) {
        T promise = null;
        if ((condition != null) && (condition.isSatisfy())) {
            // process runs the wrapped strategy before its promise is read.
            sourceStrategy.process(syncer);
            promise = sourceStrategy.getPromise();
        }
        return promise;
    }

    public interface Condition {
        boolean isSatisfy();
    }
}
