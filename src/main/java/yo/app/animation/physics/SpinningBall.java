/*
 * Life-indicator sprite with its rotation rate in radians per millisecond.
 */
package yo.app.animation.physics;

import rs.lib.texture.TextureSprite2;

public class SpinningBall {
	public TextureSprite2 sprite;
	public float spin = 0.001f;

}
