/*
 * Wraps one runnable as a script that ends during its own start.
 */
package rs.lib.script;

/**
 * Runs its runnable on start and finishes at once.
 */
public class RunnableScript extends Script {
	private final Runnable myRunnable;

	public RunnableScript(Runnable runnable) {
		myRunnable = runnable;
	}

	@Override
	protected void doStart() {
		myRunnable.run();
		finish();
	}
}
