/*
 * Base for tasks that do blocking work. The constructor binds every instance to the single shared
 * IO thread, so such tasks run one at a time in the order they were submitted.
 */
package yo.lib.model.location.database;

import rs.lib.task2.ExecutorTask;

/**
 * A task whose doRun() does disk or database work off the main thread, on the shared IO executor;
 * doFinish() and the finish listeners run back on the task's thread controller.
 */
public abstract class IOExecutorTask<T> extends ExecutorTask<T> {

    public IOExecutorTask() {
        setExecutor(IOExecutor.geti().getExecutor());
    }

    /**
     * Runs the work on the IO executor, with no task around it.
     */
    public static void execute(Runnable runnable) {
        // Skips the task machinery: no finish callbacks and no hop back to a thread controller.
        // The runnable is simply queued on the same IO thread.
        IOExecutor.geti().getExecutor().execute(runnable);
    }
}
