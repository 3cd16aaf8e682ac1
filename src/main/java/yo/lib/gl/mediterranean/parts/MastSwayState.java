/*
 * Mutable sway state for one mast sprite. Only the sprite reference is fixed, and it starts at
 * 0.05 radians per tick with a 1-degree swing.
 */
package yo.lib.gl.mediterranean.parts;

import rs.lib.display.DisplayObject;

/**
 * How one boat mast sways: its sprite, rest y, phase (radians), phase step per tick and amplitude
 * (degrees).
 */
public class MastSwayState {
	public final DisplayObject mast;
	public float baseY;
	public float phase;
	public float speed = 0.05f;
	public float amplitude = 1;

	public MastSwayState(DisplayObject mast) {
		this.mast = mast;
	}
}
