/*
 * A coloured rectangle with a signed per-tick speed and a direction flag.
 */
package yo.lib.gl.ramp;

import rs.lib.texture.ColorRect;

public class CarLight extends ColorRect {
	public float speed;
	public boolean movesRight;
	
	public CarLight(float width, float height) {
		setSize(width, height);
	}
}
