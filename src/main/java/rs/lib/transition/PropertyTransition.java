/*
 * Writes one named property of the target through a PropertyAccess. The value is a linear blend of
 * start and end, both 0 until set.
 */
package rs.lib.transition;

import rs.lib.tween.PropertyAccess;

/**
 * Sets a numeric property of an object between a start and an end value for a progress from 0
 * to 1, driven by the caller (a gesture or a morph).
 */
public class PropertyTransition {
	private final PropertyAccess myAccess;
	private float myStart;
	private float myEnd;

	public PropertyTransition(Object target, String property) {
		myAccess = new PropertyAccess(target, property);
	}

	public void setStart(float value) {
		myStart = value;
	}

	public void setEnd(float value) {
		myEnd = value;
	}

	public void setProgress(float progress) {
		// With start 10 and end 20, progress 0.25 writes 12.5. Progress is not clamped to 0 to 1.
		myAccess.set(myStart + (myEnd - myStart) * progress);
	}
}
