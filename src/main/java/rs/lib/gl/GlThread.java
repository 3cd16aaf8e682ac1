/*
 * Everything other threads set (event queue, size, pause, render mode, exit) sits behind one lock,
 * and each setter notifies it so a waiting loop wakes at once. Each pass waits until there is
 * work, then snapshots the queued events and the size. It runs the events, onSurfaceChanged and
 * onDrawFrame outside the lock. The finally block marks the thread exited and drops events that
 * never ran.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import rs.lib.AppLog;

/**
 * The thread that drives a renderer like GLSurfaceView's GL thread: it runs queued events, tells
 * the renderer of the surface (created once, changed on each new size) and asks it to draw a
 * frame, continuously or when a render is requested, while it is not paused. The frame pace is
 * the renderer's own, at most about 60 frames a second.
 * <p>
 * An error thrown by the renderer ends the thread; getError() tells it.
 */
public class GlThread extends Thread {
	private static final long MIN_FRAME_MS = 16;

	private final GLSurfaceView.Renderer myRenderer;
	private final Object myLock = new Object();
	private final ArrayList<Runnable> myQueue = new ArrayList<>();
	private boolean myExit;
	private boolean myExited;
	private boolean myPaused;
	/**
	 * Starts true, so a first frame is drawn once a size is known, even in when-dirty mode.
	 */
	private boolean myRenderRequested = true;
	private int myRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private int myWidth;
	private int myHeight;
	private boolean mySizeChanged;
	private volatile Throwable myError;
	/**
	 * Only the GL thread writes this; volatile lets other threads read a current count.
	 */
	private volatile long myFrameCount;

	public GlThread(GLSurfaceView.Renderer renderer, String name) {
		super("GlThread " + name);
		myRenderer = renderer;
		// A daemon thread, so a GL thread still running does not keep the process from exiting.
		setDaemon(true);
	}

	public void post(Runnable r) {
		if (r == null) throw new IllegalArgumentException("r must not be null");
		synchronized (myLock) {
			myQueue.add(r);
			myLock.notifyAll();
		}
	}

	/**
	 * Events queued and not run yet.
	 */
	public int getPendingCount() {
		synchronized (myLock) {
			return myQueue.size();
		}
	}

	public void setSize(int width, int height) {
		synchronized (myLock) {
			// Setting the same size again causes no second onSurfaceChanged.
			if (myWidth == width && myHeight == height) return;
			myWidth = width;
			myHeight = height;
			mySizeChanged = true;
			myRenderRequested = true;
			myLock.notifyAll();
		}
	}

	public void setRenderMode(int mode) {
		synchronized (myLock) {
			myRenderMode = mode;
			myLock.notifyAll();
		}
	}

	public void requestRender() {
		synchronized (myLock) {
			myRenderRequested = true;
			myLock.notifyAll();
		}
	}

	public void setPaused(boolean paused) {
		synchronized (myLock) {
			myPaused = paused;
			// Resuming asks for a frame, so a when-dirty renderer redraws after a pause.
			if (!paused) myRenderRequested = true;
			myLock.notifyAll();
		}
	}

	public boolean isPaused() {
		synchronized (myLock) {
			return myPaused;
		}
	}

	public long getFrameCount() {
		return myFrameCount;
	}

	public Throwable getError() {
		return myError;
	}

	public void requestExitAndWait() {
		synchronized (myLock) {
			myExit = true;
			myLock.notifyAll();
		}
		// Called on the GL thread itself, for example from a queued event, this only sets the
		// flag, and the loop leaves at its next check; joining itself could only time out.
		if (Thread.currentThread() == this) return;
		try {
			// Waits at most 2 s, so the thread may still be running on return; isExited tells
			// whether it has ended.
			join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isExited() {
		synchronized (myLock) {
			return myExited;
		}
	}

	@Override
	public void run() {
		try {
			// The renderer hears of the surface before anything else, so queued events always run
			// after onSurfaceCreated; null stands for the GL objects, since no GL context is
			// passed.
			myRenderer.onSurfaceCreated(null, null);
			while (true) {
				ArrayList<Runnable> events = null;
				boolean sizeChanged = false;
				boolean draw = false;
				int w, h;
				synchronized (myLock) {
					while (!myExit && myQueue.isEmpty() && !canDraw()) {
						// The 100 ms timeout makes the loop recheck its conditions at least that
						// often, even without a notify.
						myLock.wait(100);
					}
					// Exit wins over queued events and drawing; events still queued are dropped by
					// the finally block.
					if (myExit) break;
					if (!myQueue.isEmpty()) {
						events = new ArrayList<>(myQueue);
						myQueue.clear();
					}
					w = myWidth;
					h = myHeight;
					// Events run on every pass, but the size change and the draw happen only when
					// canDraw is true. A size set while paused stays in mySizeChanged until the
					// thread resumes.
					if (canDraw()) {
						sizeChanged = mySizeChanged;
						mySizeChanged = false;
						draw = true;
						myRenderRequested = false;
					}
				}
				if (events != null) {
					for (Runnable r : events) r.run();
				}
				if (sizeChanged) myRenderer.onSurfaceChanged(null, w, h);
				if (draw) {
					long frameStart = System.currentTimeMillis();
					myRenderer.onDrawFrame(null);
					myFrameCount++;
					// at most about 60 frames a second, also when the renderer draws nothing
					long spent = System.currentTimeMillis() - frameStart;
					// A frame that took 4 ms sleeps 12 ms; one that took 20 ms still sleeps 1 ms.
					Thread.sleep(Math.max(1, MIN_FRAME_MS - spent));
				}
			}
		} catch (InterruptedException e) {
			// exit
		} catch (Throwable e) {
			myError = e;
			AppLog.logSevere("GlThread, renderer failed, thread=" + getName() + ", " + e);
			e.printStackTrace();
		} finally {
			synchronized (myLock) {
				myExited = true;
				myQueue.clear();
				myLock.notifyAll();
			}
		}
	}

	private boolean canDraw() {
		// Drawing needs the thread not paused, a positive size, and either a requested render or
		// continuous mode.
		return !myPaused && myWidth > 0 && myHeight > 0
			&& (myRenderRequested || myRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
}
