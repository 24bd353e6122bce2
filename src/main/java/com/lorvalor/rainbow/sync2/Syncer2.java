/*
 * Runs a fixed list of strategies one after another on the caller's thread, handing each the same
 * syncer, context and extras. Cancellation is a flag checked only before each strategy starts. A
 * strategy already running finishes unless it checks isCanceled itself. Each strategy keeps its
 * last successful result so later strategies can read it through getPromise.
 */
package com.lorvalor.rainbow.sync2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public final class Syncer2 {
    public SyncContext syncContext;
    public Context context;
    public Bundle extras;
    List<SyncerStrategy> strategies;
    /**
     * Written by cancelSync from another thread while process runs, hence volatile as well as
     * synchronized access.
     */
    private volatile boolean canceled;

    public final synchronized void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public final synchronized boolean isCanceled() {
        return canceled;
    }

    public final Context getContext() {
        return context;
    }

    public final SyncContext getSyncContext() {
        return syncContext;
    }

    public final void process() {
        // List order is execution order; the caller must set strategies before calling process, or
        // iteration fails on null.
        for (SyncerStrategy synchonizationStrategy : strategies) {
            synchonizationStrategy.process(this);
        }
    }

    public final Bundle getExtras() {
        return extras;
    }

    public abstract static class SyncerStrategy<T> {
        /**
         * One holder per strategy instance, so a result stays readable after process returns.
         */
        protected StrategyResult<T> strategyResult = new StrategyResult<>();

        public final void process(Syncer2 syncer) {
            // Once the syncer is canceled, every remaining strategy returns at this check, so the
            // rest of the list is skipped.
            if (syncer.isCanceled()) {
                return;
            }
            Log.d("Syncer2", "process strategy: " + this.getClass().getName());
            try {
                T result = run(syncer);
                // Set only when run returns normally; on an exception the promise keeps its
                // earlier value, null if it never succeeded.
                strategyResult.promise = result;
            } catch (Exception e) {
                // Exceptions are logged and swallowed, so one failing strategy does not stop the
                // strategies after it.
                Log.e("Syncer2", "Unhandled exception in strategy: " + Log.getStackTraceString(e));
            }
        }

        protected abstract T run(Syncer2 syncer);

        public final T getPromise() {
            return strategyResult.promise;
        }

    }

    public final static class StrategyResult<T> {
        public T promise;

        private StrategyResult() {}
    }
}
