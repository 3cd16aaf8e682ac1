/*
 * Wraps a Runnable as a callback deferred on the Deferrer of a Controller picked once at
 * construction. The active flag is true while nothing is scheduled: postCallback clears it and
 * defers the callback, and running or cancelling the callback sets it again. A second post while
 * one is pending is therefore ignored. postCallback, cancelCall and runNow each do their work
 * inside activeController.callNextFrame.
 */
package rs.lib.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.CrashLogger;
import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;
import rs.lib.defer.Deferrer;

/**
 * Posts its callback on the {@link Deferrer} of the current {@link Controller}.
 * It stores current {@link Controller} and {@link Deferrer} references on creation.
 */
public final class DeferredCall {

	// records where the call was created
	private final Exception creationStack;
	private final String name;
	private Controller activeController;
	private Deferrer deferrer;
	private final Controller threadController;
	private Runnable function;

	/**
	 * Returns false while the callback is scheduled on the deferrer.
	 */
	public final boolean isActive() {
		return active;
	}
	private boolean active;

	/**
	 * After clearing, a callback still scheduled runs as a logged no-op, because function is null.
	 */
	public final void clear() {
		deferrer = null;
		activeController = null;
		function = null;
	}

	private final Function0<Unit> callback;

	/**
	 * The controller is the given one, else the one registered for the current thread. With
	 * neither, construction throws IllegalStateException.
	 */
	public DeferredCall(Runnable validate, String name, Controller threadController) {
		this.function = validate;
		this.name = name;
		this.threadController = threadController;
		this.callback = new Function0<Unit>() {
			public final void run() {
				// The flag is set before the function runs, so the function may post this call
				// again.
				active = true;
				if (function == null) {
					AppLog.logSevere("myFunction is null, name=" + DeferredCall.this.name + ", skipped");
				}
				else {
					try {
						Runnable runnable = function;
						runnable.run();
					} catch (Exception e) {
						// Profiling builds rethrow; other builds log the exception with this
						// call's name and go on.
						if (BuildFlags.profilingEnabled) {
							throw e;
						} else {
							CrashLogger.Companion.setCustomKey("name", DeferredCall.this.name);
							CrashLogger.Companion.logException(e);
						}
					}

				}
			}

			@Override
			public Unit invoke() {
				this.run();
				return Unit.INSTANCE;
			}
		};
		this.activeController = this.threadController;
		this.active = true;
		this.creationStack = new Exception();
		if (this.activeController == null) {
			this.activeController = ControllerRegistry.instance.currentController();
			if (this.activeController == null) {
				throw new IllegalStateException("No threadController found on the current thread");
			}
		}

		this.deferrer = this.activeController.getDeferrer();
	}

	public DeferredCall(Runnable validate, String name) {
		this(validate, name, null);
	}

	public final void postCallback() {
		activeController.callNextFrame(new Function0<Unit>() {
			public final void run() {
				// Does nothing when cleared or already scheduled. On a disposed controller the
				// flag is still cleared, but nothing is deferred.
				if (activeController != null && DeferredCall.this.isActive()) {
					active = false;
					if (!activeController.isDisposed()) {
						if (deferrer == null) {
							CrashLogger.Companion.setCustomKey("name", name);
							CrashLogger.Companion.logException(new IllegalStateException("myDeferrer is null"));
						} else {
							deferrer.defer(callback, name);
						}
					}
				}
			}

			@Override
			public Unit invoke() {
				this.run();
				return Unit.INSTANCE;
			}
		});
	}

	public final void cancelCall() {
		activeController.callNextFrame(new Function0<Unit>() {
			public final void run() {
				if (deferrer == null) {
					CrashLogger.Companion.setCustomKey("name", name);
					CrashLogger.Companion.logException(new IllegalStateException("cancel.glThread, myDeferrer is null."));
				} else if (!DeferredCall.this.isActive()) {
					active = true;
					deferrer.cancel(callback);
				}
			}

			@Override
			public Unit invoke() {
				this.run();
				return Unit.INSTANCE;
			}
		});
	}

	public final void runNow() {
		activeController.callNextFrame(new Function0<Unit>() {
			public final void run() {
				// Only a pending callback is taken off the deferrer and run at once; otherwise
				// runNow does nothing.
				if (!DeferredCall.this.isActive()) {
					DeferredCall.this.cancelCall();
					callback.invoke();
				}
			}

			@Override
			public Unit invoke() {
				this.run();
				return Unit.INSTANCE;
			}
		});
	}

}
