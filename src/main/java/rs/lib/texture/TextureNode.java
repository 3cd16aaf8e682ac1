/*
 * Task bound to one base texture; a Builder makes these tasks, and Texture keeps one as its
 * loadTaskBuilder.
 */
package rs.lib.texture;

import rs.lib.task.Task2;

public class TextureNode extends Task2 {
    public final Texture myBaseTexture;

    public static abstract class Builder {
        public abstract TextureNode create();
    }

    protected TextureNode(Texture baseTexture) {
        this.myBaseTexture = baseTexture;
    }

    public Texture getTexture() {
        return this.myBaseTexture;
    }
}
