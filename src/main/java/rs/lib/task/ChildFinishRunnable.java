/*
 * Completion step for a parent's re-dispatched error event: if the parent event was completed, the
 * child event is marked completed too, and then the child is told that one async response is done.
 */
package rs.lib.task;

import rs.lib.core.RsRunnable;

public final class ChildFinishRunnable implements RsRunnable {
    final TaskEvent event;
    final TaskEvent childEvent;

    ChildFinishRunnable(TaskEvent event, TaskEvent childEvent) {
        this.event = event;
        this.childEvent = childEvent;
    }

    @Override
    public void run() {
        if (this.event.isCompleted()) {
            this.childEvent.markCompleted();
        }

        this.childEvent.onAsyncResponseDone();
    }
}
