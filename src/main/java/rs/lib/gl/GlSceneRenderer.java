/*
 * Passes the view's render context factory to ActorFactory and, when an Engine exists, publishes
 * each new GL thread controller as the engine's glQueue.
 */
package rs.lib.gl;

import rs.lib.Engine;
import rs.lib.thread.GlThreadController;

/**
 * The app's scene renderer on a GL view; its render context is the engine's GL queue.
 */
public class GlSceneRenderer extends ActorFactory {

	public GlSceneRenderer(GlView view, String name) {
		super(view.getRenderContextFactory(), name);
	}

	@Override
	protected GlThreadController createRenderContext() {
		GlThreadController c = super.createRenderContext();
		// Every new render context replaces the engine's glQueue; with no Engine, the controller
		// is only returned.
		if (Engine.hasInstance()) Engine.getInstance().glQueue = c;
		return c;
	}
}
