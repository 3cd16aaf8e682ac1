/*
 * Holds TaskQueue, a CompositeTask that tracks the tasks it started in parallel and uses that list
 * to limit how many run at once.
 */
package yo.host.ui.location.organizer;

import java.util.ArrayList;
import java.util.List;

import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;

/**
 * Task helpers of the location organizer.
 */
public class OrganizerTasks {

    /**
     * Runs the added tasks with at most maxParallel of them at a time; the others wait and run one
     * after another. A failing task does not fail the queue, which finishes when all are done.
     */
    public static class TaskQueue extends CompositeTask {
        private final int maxParallel;
        private final List<Task2> parallelTasks = new ArrayList<>();

        public TaskQueue(int maxParallel) {
            this.maxParallel = maxParallel;
            setName("OrganizerTasks.TaskQueue");
        }

        public void addTask(Task2 task) {
            // Finished tasks are dropped first, walking backwards so that a removal does not shift
            // entries still to be checked; this frees their slots.
            for (int i = parallelTasks.size() - 1; i >= 0; i--) {
                if (parallelTasks.get(i).isFinished()) {
                    parallelTasks.remove(i);
                }
            }
            // Example with maxParallel 2: A and B start in parallel; C, added while both run, goes
            // successive; once A has finished, the next add frees A's slot and runs in parallel.
            // With 0, every task goes successive.
            if (parallelTasks.size() < maxParallel) {
                parallelTasks.add(task);
                add(task, true, Task2.parallel());
            } else {
                add(task, true, Task2.successive());
            }
        }
    }
}
