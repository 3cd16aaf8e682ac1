/*
 * Pairs a base texture with a frame rectangle. A null frame is built lazily as the whole texture,
 * from (0,0) to its width and height, once those are known.
 */
package rs.lib.texture;

import rs.lib.display.Rectangle;

public final class TextureRegion {
    private Texture baseTexture;
    private Rectangle frame;

    public final Texture getBaseTexture() {
        return this.baseTexture;
    }

    public final Rectangle getFrame() {
        if (this.frame == null) {
            int width = this.baseTexture.getWidth();
            int height = this.baseTexture.getHeight();
            // While either dimension is -1, it returns null and caches nothing, so a later call
            // can still build the frame.
            if ((width == -1) || (height == -1)) {
                return this.frame;
            }
            this.frame = new Rectangle(0f,0.0f, width, height);
        }
        return this.frame;
    }

    public TextureRegion(Texture baseTexture, Rectangle frame) {
        this.baseTexture = baseTexture;
        this.frame = frame;
    }
}
