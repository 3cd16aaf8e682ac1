/*
 * An event of the start type whose target is the child task that has just started.
 */
package rs.lib.task;

/**
 * Sent by a CompositeTask when it has started one of its children; the target is that child.
 */
public class TaskStartEvent extends TaskEvent {
    public TaskStartEvent(Task2 task) {
        super(TaskEvent.EVENT_TYPES.getStartType());
        setTarget(task);
    }

    public Task2 getTask() {
        return (Task2) getTarget();
    }
}
