/*
 * Lazily builds one process-wide single-thread executor and hands it out through geti(). Its
 * threads are daemon threads named "io-N". Because one thread runs everything, tasks never
 * overlap, and a slow task delays every task queued after it.
 */
package yo.lib.model.location.database;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared executor for disk and database work, so that it stays off the main thread. Tasks
 * run in the order they were given, on one background thread.
 */
public final class IOExecutor {
    private static IOExecutor ourInstance;

    private final ExecutorService myExecutor;

    private IOExecutor() {
        final AtomicInteger counter = new AtomicInteger();
        myExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The counter only grows. The single-thread executor makes a fresh thread if the
                // previous one died from an uncaught exception, so the names go io-1, io-2 and so
                // on.
                Thread thread = new Thread(r, "io-" + counter.incrementAndGet());
                // As a daemon thread it does not keep the JVM alive at exit, so queued work can be
                // dropped when the process ends.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Synchronized so that two first callers cannot each create an executor.
     */
    public static synchronized IOExecutor geti() {
        if (ourInstance == null) {
            ourInstance = new IOExecutor();
        }
        return ourInstance;
    }

    public Executor getExecutor() {
        return myExecutor;
    }
}
