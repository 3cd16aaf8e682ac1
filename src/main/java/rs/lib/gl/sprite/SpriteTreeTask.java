/*
 * Base task that holds the renderer and the sprite tree a subclass produces, and disposes that
 * tree when the task itself is disposed.
 */
package rs.lib.gl.sprite;

import rs.lib.task.CompositeTask;
import rs.lib.texture.SceneRenderer;

public class SpriteTreeTask extends CompositeTask {
	protected SceneRenderer renderer;
	protected SpriteTree tree;

	public SpriteTreeTask(SceneRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	protected void doDispose() {
		if (tree != null) {
			tree.dispose();
			tree = null;
		}

		super.doDispose();
	}

	public SpriteTree getTree () {
		return tree;
	}
}
