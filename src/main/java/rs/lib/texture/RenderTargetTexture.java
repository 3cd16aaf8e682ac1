/*
 * Sets only a size and a framebuffer field; the field starts at -1 and is filled in from outside.
 */
package rs.lib.texture;

/**
 * A texture that is drawn into: it has no pixels of its own; the texture manager makes it an
 * empty GL texture of its size and gives it the shared framebuffer to attach it to.
 */
public class RenderTargetTexture extends Texture {
	/**
	 * The framebuffer to draw into this texture through, -1 until the texture is bound.
	 */
	public int framebuffer = -1;

	public RenderTargetTexture(TextureManager manager, int width, int height) {
		super(manager);
		setWidth(width);
		setHeight(height);
	}
}
