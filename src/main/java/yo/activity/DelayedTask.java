/*
 * A task with a public delay field that never reports itself ready; runNow runs the given runnable
 * at once on the calling thread.
 */
package yo.activity;

import rs.lib.task.Task2;
import app.AppController;

public class DelayedTask extends Task2 {
    public long delay;
    public DelayedTask(AppController controller) {
    }

    public boolean isReady() {
        return false;
    }
    public void runNow(Runnable runnable) {
        runnable.run();
    }
}
