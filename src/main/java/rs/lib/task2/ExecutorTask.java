package rs.lib.task2;

import java.util.concurrent.Executor;

import rs.lib.task.Task2;

/**
 * Runs doRun() on the given executor, then posts done() back through the thread controller,
 * unless the task was cancelled meanwhile.
 */
public abstract class ExecutorTask<T> extends Task2 {

	public ExecutorTask() {
	}

	public Runnable onExecute = () -> {
		doRun();
		getThreadController().callSoon(() -> {
			// A task cancelled while doRun ran is already finished.
			if (isCancelled()) return null;
			done();
			return null;
		});
	};

	@Override
	protected void doStart() {
		// setExecutor() must be called before the task starts.
		myExecutor.execute(onExecute);
	}

	protected abstract void doRun();

	private Executor myExecutor;

	public void setExecutor(Executor executor) {
		myExecutor = executor;
	}

	private T myResult;

	public T getResult() {
		return myResult;
	}

	public void setResult(T result) {
		myResult = result;
	}

}
