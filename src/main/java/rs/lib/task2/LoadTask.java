/*
 * Task whose start only hands itself to the optional callback; it calls neither done nor
 * errorFinish itself.
 */
package rs.lib.task2;

import rs.lib.task.Task2;

public class LoadTask extends Task2 {
	public LoadTask() {
		this(null);
	}

	public LoadTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void doStart() {
		if (callback != null) callback.onComplete(this);
	}

	public Callback callback;

	public interface Callback {
		void onComplete(LoadTask task);
	}

}
