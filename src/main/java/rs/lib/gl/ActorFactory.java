/*
 * Supplies a SceneRenderer whose render context is a GlThreadControllerImpl built from the factory
 * given to the constructor.
 */
package rs.lib.gl;

import rs.lib.texture.SceneRenderer;
import rs.lib.thread.GlThreadController;

public class ActorFactory extends SceneRenderer {

	private GlView.RenderContextFactory factory;

	
	public ActorFactory(GlView.RenderContextFactory factory, String name) {
		super(name);
		this.factory = factory;
	}
	
	@Override
	protected GlThreadController createRenderContext() {
		return new GlThreadControllerImpl(factory);
	}

}
