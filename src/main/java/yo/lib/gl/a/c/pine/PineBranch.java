/*
 * Wraps one pine display object so it can be rotated and tinted, and holds a phase angle that the
 * sway logic advances.
 */
package yo.lib.gl.a.c.pine;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.ColorTransformer;

public class PineBranch {

	private DisplayObject body;
	private DisplayObject snow;
	
	private DisplayObject target;
	
	public float angle = 0;
	
	public PineBranch(DisplayObject dob) {
		target = dob;
		if (dob instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer)dob;
			body = c.getChildByName("body_mc");
			snow = c.getChildByName("snow_mc");
		}
		// Without a body_mc child the whole object is tinted as the body; rotation always applies
		// to the object itself.
		if (body == null) body = dob;
	}
	
	public void applyColorTransforms(float[] color, float[] snowColor) {		
		ColorTransformer.applyColorTransform(body, color);
		if (snow != null) ColorTransformer.applyColorTransform(snow, snowColor);
	}
	
	public void setRotation(float radians) {
		target.setRotation(radians);
	}
	
}
