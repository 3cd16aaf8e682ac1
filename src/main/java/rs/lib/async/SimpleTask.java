package rs.lib.async;

import rs.lib.task.Task2;

/**
 * A task whose work is one synchronous doRun() call on the thread that starts it; it finishes
 * right after doRun() returns.
 */
public abstract class SimpleTask<T> extends Task2 {
    private T result;

    public SimpleTask() {
    }

    protected abstract void doRun();

    @Override
    protected void doStart() {
        doRun();
        if (isRunning()) {
            done();
        }
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
