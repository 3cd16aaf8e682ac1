/*
 * Runs doRun on a new thread for each start, then returns to the thread controller through
 * callSoon. There, a cancelled task is left alone, a task with myThreadError set by doRun fails
 * with that error, and otherwise it finishes with done. Results travel through setResult and
 * getResult.
 */
package rs.lib.task2;

import rs.lib.TaskError;
import rs.lib.task.Task2;

public abstract class ThreadTask<T> extends Task2 {

	public ThreadTask() {
	}

	public Runnable onExecute = new Runnable() {
		@Override
		public void run() {
			ThreadTask.this.doRun();
			ThreadTask.this.getThreadController().callSoon(() -> {
				if (ThreadTask.this.isCancelled()) return null;
				if (myThreadError != null) {
					errorFinish(myThreadError);
				}
				else {
					done();
				}
				return null;
			});
		}
	};

	@Override
	protected void doStart() {
		Thread thread = new Thread(onExecute, "ThreadTask thread");
		thread.start();
	}

	protected abstract void doRun();

	protected TaskError myThreadError;

	private T myResult;

	public T getResult() {
		return myResult;
	}

	public void setResult(T result) {
		myResult = result;
	}

}
