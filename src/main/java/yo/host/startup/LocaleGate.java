/*
 * Holds translations back until a one-time locale load has run. `whenReady` runs the callback at
 * once if loading already finished; otherwise it queues the callback and starts the load task if
 * it has not started yet.
 */
package yo.host.startup;

import rs.lib.Translator;

public class LocaleGate extends Translator {
    public LocaleLoadTask task = new LocaleLoadTask();

    public LocaleGate() {
    }

    @Override
    public void whenReady(final Runnable callback) {
        if (this.task.isFinished()) {
            callback.run();
        }
		else {
            this.task.getOnFinishSignal().addOnce((e) -> callback.run());
            if (!this.task.isStarted()) {
                this.task.start();
            }
        }
    }

    @Override
    public boolean isReady() {
        return this.task != null && this.task.isFinished();
    }
}
