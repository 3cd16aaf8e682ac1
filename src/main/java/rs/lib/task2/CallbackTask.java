/*
 * Wraps a target Task2 and ends either when the target finishes or when a timer created with
 * intervalMs ticks, whichever comes first. While running, it forwards the target's progress and
 * error events. On a timer tick it finishes normally with its error cleared, and reports on
 * resultSignal if reportTimeout is set. doFinish stops the timer and unsubscribes from the target,
 * and cancels an unfinished target only when this task itself was cancelled.
 */
package rs.lib.task2;

import rs.lib.TaskError;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

public class CallbackTask extends Task2 {
	private RsTimer timer;
	private Listener progressListener = new Listener() {
		public void onEvent(Object e) {
			onProgress((Event)e);
		}

		public void onProgress(Event event) {
			// Copies the target's units and total units into this task's progress.
			progress(target.getUnits(), target.getTotalUnits());
		}
	};
	private Listener errorListener = e -> retranslateOnError((TaskEvent)e);
	private Listener finishListener = new Listener() {
		public void onEvent(Object e) {
			onFinish((Event)e);
		}

		public void onFinish(Event e) {
			// A cancelled target does not finish this task; it then ends only through the timer or
			// its own cancel.
			if (target.isCancelled()) return;
			TaskError taskError = target.getError();
			if (taskError != null) {
				// With ignoreError, a failed target still ends this task normally.
				if (ignoreError) {
					done();
				} else {
					errorFinish(taskError);
				}
			} else {
				done();
			}
		}
	};
	public EventDispatcher resultSignal = new EventDispatcher<>();
	private final Task2 target;
	public boolean skipIfNotRunning = false;
	public boolean ignoreError = false;
	// When set, the timer firing before the target finishes is reported on resultSignal.
	public boolean reportTimeout = false;
	// When cleared, a target that is not running is not started here: it is waited for.
	public boolean autoStart = true;

	private Listener resetListener = new Listener() {
		public void onEvent(Object e) {
			onReset((Event)e);
		}

		public void onReset(Event e) {
			setError(null);
			setErrorEvent(null);
			if (reportTimeout) resultSignal.dispatch(null);
			done();
		}
	};

	public CallbackTask(long intervalMs, Task2 target) {
		this.timer = new RsTimer(intervalMs, 1);
		timer.getTickSignal().add(this.resetListener);
		this.target = target;
	}

	@Override
	protected void doStart() {
		// A null target, or a target that isn't running when skipIfNotRunning is set, finishes at
		// once without subscribing or starting the timer.
		if (target == null) {
			done();
		} else if (skipIfNotRunning && !target.isRunning()) {
			done();
		} else {
			target.getOnErrorSignal().add(errorListener);
			target.getOnFinishSignal().add(finishListener);
			target.getOnProgressSignal().add(progressListener);
			if (autoStart && !target.isRunning()) target.start();
			// The timer starts only after subscribing, so its interval counts from the start of
			// this task.
			timer.start();
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {
		timer.stop();
		// Unsubscribing here keeps later target or timer events from reaching a finished task.
		timer.getTickSignal().remove(resetListener);
		if (target != null) {
			target.getOnErrorSignal().remove(errorListener);
			target.getOnFinishSignal().remove(finishListener);
			target.getOnProgressSignal().remove(progressListener);
			if (isCancelled() && !target.isFinished()) {
				target.cancel();
			}
		}
	}
}
