/*
 * Puts a container inside itself and offers a sprite whose alpha reads and writes the container's,
 * so code that fades the sprite fades the whole view.
 */
package rs.lib.texture;

import rs.lib.display.DisplayObjectContainer;

/**
 * Fades a whole view in or out: the view goes into getContainer(), and getSprite() stands for
 * the faded picture of it; the sprite's alpha is the alpha the container is drawn at.
 */
public class FadeDisplay extends DisplayObjectContainer {
	private final SceneRenderer myRenderer;
	private final DisplayObjectContainer myContainer = new DisplayObjectContainer();
	private final FadeSprite mySprite = new FadeSprite();

	/**
	 * The picture of the container: it is not drawn itself, its alpha fades the container.
	 */
	private class FadeSprite extends ColorRect {
		@Override
		public float getAlpha() {
			// Reads through to the container, so getAlpha and setAlpha always follow it; the value
			// always comes from the container, never from the sprite.
			return myContainer.getAlpha();
		}

		@Override
		public void setAlpha(float value) {
			myContainer.setAlpha(value);
		}
	}

	/**
	 * The renderer is only stored so getRenderer can return it.
	 */
	public FadeDisplay(SceneRenderer renderer) {
		myRenderer = renderer;
		addChild(myContainer);
	}

	public DisplayObjectContainer getContainer() {
		return myContainer;
	}

	public TextureSprite2 getSprite() {
		return mySprite;
	}

	public SceneRenderer getRenderer() {
		return myRenderer;
	}
}
