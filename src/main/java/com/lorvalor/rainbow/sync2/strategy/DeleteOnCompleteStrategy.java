package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.sync2.Syncer2;

import java.io.File;

/**
 * Strategy that runs a source strategy and then deletes a single file.
 *
 * @param <T>
 *            The result type to pass through
 */
public final class DeleteOnCompleteStrategy<T> extends Syncer2.SyncerStrategy<T> {
    private final Syncer2.SyncerStrategy<T> sourceStrategy;
    private final File file;

    public DeleteOnCompleteStrategy(File file, Syncer2.SyncerStrategy<T> sourceStrategy) {
        this.file = file;
        this.sourceStrategy = sourceStrategy;
    }

    @Override
    public T run(final Syncer2 syncer) {
        sourceStrategy.process(syncer);
        T promise = sourceStrategy.getPromise();
        // Runs only if process() returns normally; an exception skips the delete. The delete
        // result is ignored.
        file.delete();
        return promise;
    }
}
