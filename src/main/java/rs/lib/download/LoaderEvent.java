/*
 * Loader event that carries progress and total for progress events, a TaskError for error events,
 * or nothing; fields a constructor does not set stay 0 or null.
 */
package rs.lib.download;

import rs.lib.TaskError;
import rs.lib.core.event.Event;

public class LoaderEvent extends Event {
    private TaskError error;
    private int progress;
    private int total;

    public LoaderEvent(String type) {
        super(type);
    }

    public LoaderEvent(String type, int progress, int total) {
        super(type);
        this.progress = progress;
        this.total = total;
    }

    public LoaderEvent(String type, TaskError error) {
        super(type);
        this.error = error;
    }

    public TaskError getError() {
        return this.error;
    }

    public int getTotal() {
        return this.total;
    }

    public int getProgress() {
        return this.progress;
    }
}
