/*
 * callSoon picks its path by the calling thread. A callback posted from another thread is dropped
 * if the controller has been disposed by the time it runs. addListener collects tasks and
 * schedules a drain that starts every collected task, so tasks added before a drain runs share it.
 */
package rs.lib.gl;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.task.Task2;
import rs.lib.thread.GlThreadController;

/**
 * The GL thread's controller (the renderer's render context): made on the GL thread when the
 * surface is created. Calls from the GL thread go to its time queue, run by processQueue() each
 * frame; calls from other threads go through the GL device's event queue to that thread.
 */
public class GlThreadControllerImpl extends GlThreadController {
	private final GlView.RenderContextFactory myFactory;
	private final ArrayList<Task2> myListeners = new ArrayList<>();

	public GlThreadControllerImpl(GlView.RenderContextFactory factory) {
		myFactory = factory;
	}

	@Override
	public void callSoon(Function0<Unit> callback) {
		// Once the controller is disposed, calls are ignored.
		if (isDisposed()) return;
		if (Thread.currentThread() == getThread()) {
			callWithDelay(callback, 0);
			return;
		}
		myFactory.queueEvent(() -> {
			if (!isDisposed()) callback.invoke();
		});
	}

	/**
	 * Runs the task once on the GL thread, after the calls already queued.
	 */
	@Override
	public void addListener(Task2 task) {
		synchronized (myListeners) {
			myListeners.add(task);
		}
		// Each addListener schedules its own drain, but the first drain empties the list, so later
		// drains find nothing and each task starts only once.
		callSoon(() -> {
			Task2[] list;
			synchronized (myListeners) {
				list = myListeners.toArray(new Task2[0]);
				myListeners.clear();
			}
			for (Task2 t : list) t.start();
			return Unit.INSTANCE;
		});
	}

	public void requestRender() {
		myFactory.requestRender();
	}
}
