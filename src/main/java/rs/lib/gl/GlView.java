/*
 * The view owns at most one live GlThread at a time and forwards to it the render mode, the size
 * from onSizeChanged, pause from onPause and onResume, and queued events. A render mode set before
 * setRenderer is kept in a field and handed to the thread when it starts. Detaching ends the
 * thread; attaching again starts a fresh one with the same renderer, which gets onSurfaceCreated
 * again.
 */
package rs.lib.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The engine's GL view: the device side of GLSurfaceView, standing in for it where no GPU and no
 * EGL exist (the renderer's GLES20 calls then do nothing). Like GLSurfaceView it runs the
 * renderer on a thread of its own ({@link GlThread}): onSurfaceCreated when the renderer is set,
 * onSurfaceChanged when the view gets or changes its size, then onDrawFrame continuously or on
 * requestRender; queueEvent runs code on that thread between frames.
 * <p>
 * The view gives its renderer the render context factory: the GL thread controller reaches the
 * thread through it.
 */
public class GlView extends SurfaceView {

	/**
	 * What a render context (the GL thread controller) needs of the GL device.
	 */
	public interface RenderContextFactory {
		/**
		 * Runs the runnable on the GL thread, before the next frame.
		 */
		void queueEvent(Runnable r);

		void requestRender();
	}

	public static final int RENDERMODE_WHEN_DIRTY = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
	public static final int RENDERMODE_CONTINUOUSLY = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	private GlThread myThread;
	private GLSurfaceView.Renderer myRenderer;
	/**
	 * True between a detach and the next attach; only then does attaching start a new thread.
	 */
	private boolean myDetached;
	private final RenderContextFactory myFactory = new RenderContextFactory() {
		@Override
		public void queueEvent(Runnable r) {
			GlView.this.queueEvent(r);
		}

		@Override
		public void requestRender() {
			GlView.this.requestRender();
		}
	};
	private int myRenderMode = RENDERMODE_CONTINUOUSLY;
	/**
	 * Like myPreserveContext, this is only stored and returned; nothing here uses it to set up a
	 * context.
	 */
	private int myClientVersion = 2;
	private boolean myPreserveContext;

	public GlView(Context context) {
		super(context);
	}

	public GlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEGLContextClientVersion(int version) {
		myClientVersion = version;
	}

	public int getEGLContextClientVersion() {
		return myClientVersion;
	}

	/**
	 * The colour, depth and stencil sizes of the surface; any config does here.
	 */
	public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
	}

	public void setPreserveEGLContextOnPause(boolean preserve) {
		myPreserveContext = preserve;
	}

	public boolean getPreserveEGLContextOnPause() {
		return myPreserveContext;
	}

	/**
	 * Starts the GL thread with the renderer; may be called once.
	 */
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		if (myRenderer != null) throw new IllegalStateException("setRenderer has already been called for this instance.");
		myRenderer = renderer;
		startThread();
	}

	private void startThread() {
		// The new thread gets the current render mode, and the view's size if it already has one,
		// before it starts; otherwise its first frame waits for onSizeChanged. A new thread always
		// starts unpaused.
		myThread = new GlThread(myRenderer, getClass().getSimpleName());
		myThread.setRenderMode(myRenderMode);
		if (getWidth() > 0 && getHeight() > 0) myThread.setSize(getWidth(), getHeight());
		myThread.start();
	}

	/**
	 * The view's side of its renderer's render context.
	 */
	public RenderContextFactory getRenderContextFactory() {
		return myFactory;
	}

	public GlThread getGlThread() {
		return myThread;
	}

	public void setRenderMode(int mode) {
		myRenderMode = mode;
		if (myThread != null) myThread.setRenderMode(mode);
	}

	public int getRenderMode() {
		return myRenderMode;
	}

	public void requestRender() {
		if (myThread != null) myThread.requestRender();
	}

	public void queueEvent(Runnable r) {
		// Events cannot be queued before setRenderer has made the first thread.
		if (myThread == null) throw new IllegalStateException("queueEvent before setRenderer");
		myThread.post(r);
	}

	public void onPause() {
		if (myThread != null) myThread.setPaused(true);
	}

	public void onResume() {
		if (myThread != null) myThread.setPaused(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (myThread != null) myThread.setSize(w, h);
	}

	/**
	 * Like GLSurfaceView, a view taken off its window ends its GL thread, and one put back on a
	 * window starts a new thread (the renderer hears of a new surface).
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts only after a real detach, and only once the old thread has exited. If the wait
		// on detach timed out and that thread still runs, no new thread is started.
		if (myDetached && myRenderer != null && (myThread == null || myThread.isExited())) startThread();
		myDetached = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		myDetached = true;
		// Blocks the calling thread for up to 2 s while the GL thread ends.
		exitGlThread();
		super.onDetachedFromWindow();
	}

	/**
	 * Ends the GL thread and waits for it; the view draws no more.
	 */
	public void exitGlThread() {
		if (myThread != null) myThread.requestExitAndWait();
	}
}
