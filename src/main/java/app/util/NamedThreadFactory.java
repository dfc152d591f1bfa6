/*
 * Builds threads with the platform default factory, then overrides their daemon flag and names
 * them from a fixed prefix and a counter.
 */
package app.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    public final ThreadFactory defaultFactory;
    public final AtomicInteger counter;
    public final String namePrefix;
    public final boolean daemon;

    public NamedThreadFactory(String namePrefix, boolean daemon) {
        defaultFactory = Executors.defaultThreadFactory();
        counter = new AtomicInteger(1);
        this.namePrefix = namePrefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = defaultFactory.newThread(runnable);
        thread.setDaemon(daemon);
        // Numbers start at 1 and are handed out atomically, so threads created concurrently get
        // distinct names such as worker-1 and worker-2. The default factory's own name is
        // overwritten.
        thread.setName(namePrefix + "-" + counter.getAndIncrement());
        return thread;
    }
}
