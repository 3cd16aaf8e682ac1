/*
 * A boat actor whose horizontal speed is 20 times its speed scale and which is flipped when that
 * speed is negative; e.g. scale -7 gives xSpeed -140 and a flipped sprite. An unchanged scale is
 * ignored.
 */
package yo.lib.gl.mediterranean.parts;

import rs.lib.display.DisplayObject;
import rs.lib.gl.actor.Actor;

public class BoatSprite extends Actor {
	private float speedScale = 1;

	public BoatSprite(DisplayObject dob) {
		super(dob);
		name = "boat";
	}

	public void setSpeedScale(float scale) {
		if (speedScale == scale) return;
		speedScale = scale;
		updateFlip();
	}
	
	private void updateFlip() {
		xSpeed = 20 * speedScale;
		setFlipX(xSpeed < 0);
	}


}
