package yo.host.holder;

/**
 Holds a single task instance.
 */
public class TaskHolder {
    private HeldTask task = new HeldTask();

    public void reset() {
    }

    /**
     Gets the held task.
     */
    public HeldTask getTask() {
        return this.task;
    }

}
