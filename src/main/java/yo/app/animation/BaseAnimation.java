/*
 * Base for animations drawn in a box clipped to its bounds. start and stop check and flip a
 * running flag, and call the subclass hooks onStart and onStop; stop then dispatches onFinished
 * with no payload. Work passed to post runs at once through execute, which subclasses can override
 * to run it differently.
 */
package yo.app.animation;

import rs.lib.event.EventDispatcher;
import rs.lib.gl.display.Box;

import app.AppController;

public abstract class BaseAnimation extends Box {
    public EventDispatcher onFinished = new EventDispatcher();
    protected AppController app;
    private boolean running;
    protected boolean done;
    public BaseAnimation (AppController app) {
        this.app = app;
        this.setClipToBounds(true);
    }

    @Override
    protected void doDispose () {
        this.app = null;
        super.doDispose();
    }
	
	public void start() {
        if (this.running) throw new Error("Already running");
		this.onStart();
		this.running = true;
	}
	
	public void stop() {
        if (!this.running) throw new Error("Not running");
		this.onStop();
		this.running = false;
		this.onFinished.dispatch(null);
	}

	public boolean isDone() {
		return this.done;
	}
	
	protected abstract void onStart ();
	
	protected abstract void onStop ();



    public void post (Runnable burst) {
        this.execute(burst);
    }

    protected void execute(Runnable runnable) {
        runnable.run();
    }
}
