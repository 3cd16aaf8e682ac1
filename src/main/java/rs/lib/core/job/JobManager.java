/*
 * Keeps one job Group per name in a single process-wide registry, and each Group builds its queue,
 * a watcher CompositeTask, the first time it is asked for. Callers get a Group by name (or the
 * default one) from the instance and add jobs to that Group's queue. The map is guarded by the
 * manager's lock, so two threads asking for the same name get the same Group.
 */
package rs.lib.core.job;

import java.util.HashMap;

import rs.lib.task.CompositeTask;

/**
 * Background job queues by name. A queue is a watcher CompositeTask: jobs added to it run as they
 * come, and it keeps running until every job is done. Queues are made on first use, on the thread
 * that asks (it needs a thread controller).
 */
public final class JobManager {
    public static final JobManager instance = new JobManager();
    public static final String DEFAULT = "default";

    /**
     * Groups are never removed, so a name keeps the same Group for the life of the process.
     */
    private final HashMap<String, Group> groups = new HashMap<>();

    private JobManager() {
    }

    public synchronized Group getDefault() {
        return getGroup(DEFAULT);
    }

    public synchronized Group getGroup(String name) {
        Group g = groups.get(name);
        if (g == null) {
            g = new Group(name);
            groups.put(name, g);
        }
        return g;
    }

    public static final class Group {
        private final String name;
        private CompositeTask queue;

        Group(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The first call makes the task, names it after the group and sets it as a watcher; every
         * later call returns that same task.
         */
        public CompositeTask getQueue() {
            if (queue == null) {
                queue = new CompositeTask();
                queue.setName("JobManager." + name);
                queue.setWatcher(true);
            }
            return queue;
        }
    }
}
