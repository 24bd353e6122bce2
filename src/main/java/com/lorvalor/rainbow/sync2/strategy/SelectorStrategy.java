/*
 * Lets a caller-supplied selector pick one of two strategies at run time. It then processes only
 * the chosen one and returns that strategy's result.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

public final class SelectorStrategy<T> extends Syncer2.SyncerStrategy<T> {
    public interface Selector<T> {
        /**
         * @return either strategy1 or strategy2
         */
        Syncer2.SyncerStrategy<T> select(Syncer2.SyncerStrategy<T> strategy1, Syncer2.SyncerStrategy<T> strategy2);
    }

    private final Syncer2.SyncerStrategy<T> strategy1;
    private final Syncer2.SyncerStrategy<T> strategy2;
    private final Selector<T> selector;

    public SelectorStrategy(Syncer2.SyncerStrategy<T> strategy1, Syncer2.SyncerStrategy<T> strategy2, Selector<T> selector) {
        this.strategy1 = strategy1;
        this.strategy2 = strategy2;
        this.selector = selector;
    }

    @Override
    public T run(Syncer2 syncer) {
        // Only the chosen strategy is processed. The other never runs, and the selector decides
        // the choice on each run.
        Syncer2.SyncerStrategy<T> strategy = selector.select(strategy1, strategy2);
        strategy.process(syncer);
        return strategy.getPromise();
    }
}
