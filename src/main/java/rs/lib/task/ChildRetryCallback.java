/*
 * Passes a retry-or-finish decision made on a parent's error event to the completion listener that
 * the child error event holds at call time.
 */
package rs.lib.task;

public final class ChildRetryCallback implements TaskEvent.FinishCallback {
    final TaskEvent childEvent;

    ChildRetryCallback(TaskEvent childEvent) {
        this.childEvent = childEvent;
    }

    @Override
    public void onComplete(boolean isRetry, boolean retryFlag) {
        TaskEvent.FinishCallback listener = this.childEvent.getCompletionListener();
        listener.onComplete(isRetry, retryFlag);
    }
}
