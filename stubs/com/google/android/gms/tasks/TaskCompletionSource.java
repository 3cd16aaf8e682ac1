// Stand-in for Google Play services tasks (not served as a jar): the side that completes a Task.
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    /**
     * A task already complete is silently kept here, whereas Play services throws
     * IllegalStateException.
     */
    public void setResult(T result) {
        task.finish(result, null, false);
    }

    public boolean trySetResult(T result) {
        return task.finish(result, null, false);
    }

    public void setException(Exception e) {
        task.finish(null, e, false);
    }

    public boolean trySetException(Exception e) {
        return task.finish(null, e, false);
    }
}
