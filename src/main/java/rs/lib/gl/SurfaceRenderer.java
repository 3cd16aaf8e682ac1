/*
 * Builds an ActorFactory from the given view's render context factory and a name.
 */
package rs.lib.gl;

/**
 * A scene renderer on a GL view of its own (a preview), beside the app's renderer.
 */
public class SurfaceRenderer extends ActorFactory {

	public SurfaceRenderer(GlView view, String name) {
		super(view.getRenderContextFactory(), name);
	}
}
