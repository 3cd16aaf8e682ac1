/*
 * Adapts an Android Handler to the Executor interface, running each task by posting it to that
 * handler. Companion.init creates the single shared instance, and geti throws until init has been
 * called.
 */
package yo.lib.model.location.database;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs tasks by posting them to the handler given to init.
 * */
public final class MainExecutor implements Executor {

    /**
     * Set by Companion.init; a second init replaces the instance.
     */
    private static MainExecutor instance;

    private final Handler myHandler;

    private MainExecutor(Handler handler) {
        myHandler = handler;
    }

    public static final Companion Companion = new Companion();

    public final Handler getMyHandler() {
        return this.myHandler;
    }

    @Override
    public void execute(Runnable task) {
        // Runs the task asynchronously on the handler's thread, never on the calling thread.
        myHandler.post(task);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void init(Handler handler) {
            instance = new MainExecutor(handler);
        }

        public final MainExecutor geti() throws Throwable {
            MainExecutor executor = instance;
            if (executor != null) {
                return executor;
            } else {
                throw new Error("NOT initialized");
            }
        }
    }
}
