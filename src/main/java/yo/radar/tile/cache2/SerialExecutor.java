/*
 * Runs submitted tasks one after another on a delegate executor. Each task is wrapped so that,
 * when it returns or throws, the next queued task is handed to the delegate. running holds the
 * task last handed off, or null once the queue is empty; in that case the next execute starts the
 * chain again.
 */
package yo.radar.tile.cache2;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

class SerialExecutor implements Executor {
    final Queue<Runnable> tasks = new ArrayDeque<>(8000);
    final Executor delegate;
    Runnable running;

    SerialExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (running == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((running = tasks.poll()) != null) {
            delegate.execute(running);
        }
    }
}
