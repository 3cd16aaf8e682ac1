/*
 * A GL surface view for the app's stage. The constructor sets up GLES 2 and a GlSceneRenderer.
 * Touch events are copied and queued onto the GL thread for the stage, and also sent raw through
 * createdEvent. Pause either goes straight to GLSurfaceView or, when AppLog.autoFlush is set,
 * waits for the renderer's next draw event. paused and pauseHandled together decide whether
 * onResume() has to resume the underlying view.
 */
package app.view;

import android.annotation.TargetApi;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.GlSceneRenderer;
import rs.lib.gl.GlView;
import rs.lib.texture.GameStage;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.SceneRenderer;
import rs.lib.thread.GlThreadController;

import app.AppController;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppSurfaceView extends GlView {
	private AppController host;
	public EventDispatcher createdEvent = new EventDispatcher();
	/** Dispatched each time the surface is paused. */
	public EventDispatcher onPause = new EventDispatcher();
	/** GL debug flags asked for (error checking, call logging); the GL stand-in draws without them. */
	private int debugFlags;
	private boolean paused = false;
	private boolean pauseHandled = false;
	public EventDispatcher resizeEvent = new EventDispatcher();
	/**
	 * When the renderer's lifecycle event fires, marks the surface created and dispatches a
	 * "created" event on resizeEvent.
	 */
	private Listener onCreatedListener = (e) -> {
		created = true;
		resizeEvent.dispatch(new Event("created"));
    };
		
	private Listener onPauseListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			handlePause((Event)e);
		}
		
        public void handlePause(Event event) {
        	// Under autoFlush the real pause happens here, on the main thread after a draw event.
        	// It runs only if the view is still paused and not yet handled, so one pause request
        	// pauses the view once.
        	Engine.getInstance().mainThreadController.callSoon(() -> {
        		if (paused && !pauseHandled) {
        			pauseHandled = true;
        			AppSurfaceView.super.onPause();
        		}
        		return null;
        	});
        }
	};
	
	public boolean created = false;
	
	public SceneRenderer renderer;
	
	public AppSurfaceView(AppController host) {
		super(host.getContext());
		this.host = host;
		setEGLContextClientVersion(2);
		this.renderer = new GlSceneRenderer(this, "app");
		this.renderer.drawEvents.add(this.onPauseListener);
		this.renderer.shouldDraw = AppLog.purchaseLogging;
		this.renderer.lifecycleEvents.add(this.onCreatedListener);
		try {
			// Asks for 8 bits per colour channel, no depth buffer and a 1-bit stencil; an
			// exception here is only logged.
			setEGLConfigChooser(8, 8, 8, 8, 0, 1);
		}
		catch (Exception e) {
			AppLog.logException(e);
		}
		setRenderer(this.renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		// Preserving the EGL context on pause needs API 11 or higher and is also gated by
		// AppLog.prefetchAds.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		if (!AppLog.prefetchAds) return;
		setPreserveEGLContextOnPause(true);
	}

	public void dispose() {
		// Unhooks both listeners before disposing the renderer. renderer is null afterwards, so
		// getThreadController() and queued touches must not run after this.
		this.renderer.drawEvents.remove(this.onPauseListener);
		renderer.lifecycleEvents.remove(this.onCreatedListener);
		this.renderer.dispose();
		this.renderer = null;
	}
	
	public void setDebugFlags(int flags) {
		this.debugFlags = flags;
	}

	public int getDebugFlags() {
		return this.debugFlags;
	}

	@Override
	public void onPause() {
			// we handle pause explicitly
			this.paused = true;
			this.onPause.dispatch(null);
	        // Under autoFlush the GLSurfaceView pause is left to onPauseListener, which runs it
	        // after a later draw.
	        if (!AppLog.autoFlush) {
	        	super.onPause();
	        }
	}
	
	@Override
	public void onResume() {
		if (paused) paused = false;
		// Under autoFlush, if the deferred pause never ran, the view was never paused and there is
		// nothing to resume. pauseHandled is cleared only after a real resume.
		if (AppLog.autoFlush && !this.pauseHandled) return;
        super.onResume();
		pauseHandled = false;
	}
	
	@Override
	public boolean onTouchEvent (final MotionEvent event) {
		// obtain() copies the event because the original may be reused by Android once this method
		// returns; the stage gets the copy on the GL thread and recycles it after dispatch.
		final MotionEvent todo = MotionEvent.obtain(event);
		final long timestamp = System.currentTimeMillis();
		Runnable task = () -> {
			if (this.renderer.getRenderContext() == null) return;
			Stage stage = host.getView().getContainer();
			if (stage == null) return;
			GameStage gameStage = (GameStage)stage;
			gameStage.dispatchMotionEvent(todo, timestamp);
			todo.recycle();
		};
		queueEvent(task);
		// TouchController listens on createdEvent and receives the original event wrapped in a
		// PointerEvent.
		this.createdEvent.dispatch(new PointerEvent(event, System.currentTimeMillis()));
		return true;
	}
	
	public GlThreadController getThreadController() {
		return this.renderer.getRenderContext();
	}
}
