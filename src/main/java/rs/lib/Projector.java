package rs.lib;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * Perspective of a landscape's ground: a point on the ground at distance z (world z) appears at
 * screen y = horizon + k / z, and things at z are drawn at scale focalLength / z around the
 * vanishing x. The ground is calibrated from two (screen y, z) pairs (setup), with the horizon
 * derived from them or set (setHorizon). Disabled, x and scale are not projected (the sprites
 * are drawn at their own size) while depth still follows the screen y.
 * <p>
 * World y is the height above the ground in pixels at scale 1 (negative is up). changed is
 * dispatched when the projection changes.
 */
public class Projector {
	public final Signal<Event> changed = new Signal<>();

	private float myHorizon = 0;
	private float myK = 1000;
	private float myFocalLength = 1000;
	private float myVanishingX = 0;
	private boolean myEnabled = true;
	private boolean myFlipX = false;
	private boolean myFlipY = false;
	private float myY1 = Float.NaN, myZ1 = Float.NaN, myY2 = Float.NaN, myZ2 = Float.NaN;

	/**
	 * Calibrates the ground: screen y1 is at distance z1 and screen y2 at distance z2. The
	 * horizon follows from them; scale 1 is at z1.
	 */
	public void setup(float y1, float z1, float y2, float z2) {
		myY1 = y1;
		myZ1 = z1;
		myY2 = y2;
		myZ2 = z2;
		if (z1 != z2) myHorizon = (y1 * z1 - y2 * z2) / (z1 - z2);
		fit();
	}

	/**
	 * The screen y of the horizon; the ground scale is fitted to the calibration again.
	 */
	public void setHorizon(float y) {
		myHorizon = y;
		fit();
	}

	private void fit() {
		if (!Float.isNaN(myZ1)) {
			float k1 = (myY1 - myHorizon) * myZ1;
			float k2 = (myY2 - myHorizon) * myZ2;
			myK = (k1 + k2) / 2;
			myFocalLength = myZ1;
		}
		changed.dispatch(null);
	}

	/**
	 * A view of width by height pixels with the vanishing point in its centre, and the focal
	 * length (scale 1 at that distance).
	 */
	public void setViewport(int width, int height, float focalLength) {
		myVanishingX = width / 2f;
		myHorizon = height / 2f;
		myFocalLength = focalLength;
		myK = focalLength;
		changed.dispatch(null);
	}

	/**
	 * The distance of the viewer from the plane where scale is 1.
	 */
	public void setDistance(float distance) {
		myFocalLength = distance;
		changed.dispatch(null);
	}

	public void setFlipX(boolean value) {
		myFlipX = value;
		changed.dispatch(null);
	}

	public void setFlipY(boolean value) {
		myFlipY = value;
		changed.dispatch(null);
	}

	public void setVanishingX(float x) {
		myVanishingX = x;
		changed.dispatch(null);
	}

	public void setEnabled(boolean value) {
		if (myEnabled == value) return;
		myEnabled = value;
		changed.dispatch(null);
	}

	public boolean isEnabled() {
		return myEnabled;
	}

	public float getFocalLength() {
		return myFocalLength;
	}

	public float getHorizon() {
		return myHorizon;
	}

	public float scaleAt(float z) {
		if (!myEnabled || z <= 0) return 1;
		return myFocalLength / z;
	}

	/**
	 * Screen y of the ground at distance z.
	 */
	public float groundScreenY(float z) {
		if (z <= 0) return Float.POSITIVE_INFINITY;
		return myHorizon + myK / z;
	}

	/**
	 * Distance of the ground seen at screen y; infinity at or above the horizon.
	 */
	public float screenYToWorldZ(float screenY) {
		float d = screenY - myHorizon;
		if (d <= 0) return Float.POSITIVE_INFINITY;
		return myK / d;
	}

	/**
	 * A horizontal shift of the point at screen (x, y); none here.
	 */
	public float getShift(float x, float y) {
		return 0;
	}

	public float projectX(float x, float z) {
		float s = scaleAt(z);
		float dx = (x - myVanishingX) * s;
		if (myFlipX) dx = -dx;
		return myVanishingX + dx + getShift(x, groundScreenY(z));
	}

	public float unprojectX(float screenX, float z) {
		float s = scaleAt(z);
		float dx = screenX - myVanishingX - getShift(screenX, groundScreenY(z));
		if (myFlipX) dx = -dx;
		return myVanishingX + dx / s;
	}

	public float projectY(float y, float z) {
		float yy = myFlipY ? -y : y;
		return groundScreenY(z) + yy * scaleAt(z);
	}

	public float unprojectY(float screenY, float z) {
		float yy = (screenY - groundScreenY(z)) / scaleAt(z);
		return myFlipY ? -yy : yy;
	}

	public void dispose() {
	}
}
