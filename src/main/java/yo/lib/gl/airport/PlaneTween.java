/*
 * Base tween bound to one PlanePart; getSprite reads the plane's sprite on each call, so it is
 * null before the sprite is built.
 */
package yo.lib.gl.airport;

import rs.lib.gl.actor.Actor;
import rs.lib.tween.TweenScript;

public class PlaneTween extends TweenScript {
	protected PlanePart plane;
	
	public PlaneTween(PlanePart plane) {
		this.plane = plane;
	}
	
	public PlanePart getPlane() {
		return plane;
	}
	
	public Actor getSprite() {
		return plane.getPlaneSprite();
	}
	
}
