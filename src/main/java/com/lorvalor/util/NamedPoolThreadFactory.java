package com.lorvalor.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool factory that creates new workers with unique names.
 */
public final class NamedPoolThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber;
    private final String namePrefix;
    private final ThreadGroup group;
    final int threadPriority;

    /**
     * Creates a new thread factory.
     * @param namePrefix The prefix to assign to each thread unique name.
     * @param threadPriority The priority to assign to each thread.
     */
    public NamedPoolThreadFactory(String namePrefix, int threadPriority) {
        // Numbering starts at 1, so the names run prefix1, prefix2 and on up.
        threadNumber = new AtomicInteger(1);
        SecurityManager securityManager = System.getSecurityManager();
        // Threads join the security manager's group if one is installed, otherwise the group of
        // the thread that builds the factory.
        this.group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = namePrefix;
        this.threadPriority = threadPriority;
    }

    /**
     * Creates a new thread factory.
     * @param prefix The prefix to assign to each thread unique name.
     */
    public NamedPoolThreadFactory(String prefix) {
        // 10 is Process.THREAD_PRIORITY_BACKGROUND. Larger values mean lower priority.
        this(prefix, 10);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        String threadName = namePrefix + threadNumber.getAndIncrement();
        // A stack size of 0 means the platform default.
        return new Thread(group, runnable, threadName, 0L) {
            @Override
            public final void run() {
                // Set inside run so the priority applies to the new thread and not to the caller.
                Process.setThreadPriority(threadPriority);
                super.run();
            }
        };
    }

}
