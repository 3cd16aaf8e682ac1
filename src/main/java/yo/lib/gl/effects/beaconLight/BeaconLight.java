/*
 * Drives a two-sided ray and a lamp from one angle. The constructor centres the ray sprites
 * vertically and the lamp fully, adds them in draw order (ray, back ray, then the lamp on top) and
 * runs update. Each setter that changes the geometry runs update again, and tick advances the
 * angle by speed times elapsed time. update splits the ray into a front half scaled along +x and a
 * back half mirrored by a negative scale, each sized by computeRayScales.
 */
package yo.lib.gl.effects.beaconLight;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.texture.TextureSprite2;

/**
 * A turning beacon (lighthouse, ambulance, police car): a lamp and a ray that sweeps round. The
 * ray's on-screen length follows the cosine of its angle, as a ray turning in depth would; ctv is
 * the colour transform that owners fill (by their light and air) and then apply with ctvUpdated().
 */
public class BeaconLight extends DisplayObjectContainer {
	/**
	 * Default turning speed, degrees per second.
	 */
	public static final float DEFAULT_ANGLE_DELTA = 90;

	public float[] ctv = new float[] {1, 1, 1, 1, 0, 0, 0, 0};

	private final TextureSprite2 myLamp;
	private final TextureSprite2 myRay;
	private final TextureSprite2 myRayBack;
	private float myAngle = 0;
	private float myAngleDelta = DEFAULT_ANGLE_DELTA;
	private float myRayLength = 100;
	private float myVectorScale = 1;

	public BeaconLight(TextureSprite2 lamp, TextureSprite2 ray) {
		myLamp = lamp;
		myRay = ray;
		// The back half reuses the ray's texture in a second sprite; without a ray there is no
		// back half either.
		myRayBack = ray == null ? null : new TextureSprite2(ray.getTexture());
		if (myRay != null) {
			myRay.setPivotY(myRay.getHeight() / 2);
			addChild(myRay);
		}
		if (myRayBack != null) {
			myRayBack.setPivotY(myRayBack.getHeight() / 2);
			addChild(myRayBack);
		}
		if (myLamp != null) {
			myLamp.setPivotX(myLamp.getWidth() / 2);
			myLamp.setPivotY(myLamp.getHeight() / 2);
			addChild(myLamp);
		}
		update();
	}

	public void setVectorScale(float value) {
		myVectorScale = value;
		update();
	}

	public void setRayLength(float value) {
		myRayLength = value;
		update();
	}

	public float getRayLength() {
		return myRayLength;
	}

	/**
	 * Degrees, 0 pointing right.
	 */
	public void setAngle(float value) {
		// Normalizes to [0, 360) for negative input too, e.g. -30 gives (-30 + 360) % 360 = 330.
		myAngle = ((value % 360) + 360) % 360;
		update();
	}

	public float getAngle() {
		return myAngle;
	}

	/**
	 * Turning speed, degrees per second.
	 */
	public void setAngleDelta(float value) {
		myAngleDelta = value;
	}

	/**
	 * Moves the ray on by the milliseconds passed.
	 */
	public void tick(float deltaMs) {
		// At the default 90 degrees per second, a 16 ms frame turns the ray 1.44 degrees.
		setAngle(myAngle + myAngleDelta * deltaMs / 1000f);
	}

	/**
	 * On-screen length of each half of the ray at the given angle: the front half shows the full
	 * length at 0 degrees and vanishes at 90; the back half the other way round.
	 */
	public static float[] computeRayScales(float angleDegrees) {
		double c = Math.cos(Math.toRadians(angleDegrees));
		// E.g. 60 degrees gives front 0.5 and back 0, 120 degrees gives front 0 and back 0.5, and
		// 90 degrees gives 0 for both; the two halves never show together.
		float front = (float) Math.max(0, c);
		float back = (float) Math.max(0, -c);
		return new float[] {front, back};
	}

	private void update() {
		if (myRay == null) return;
		float[] k = computeRayScales(myAngle);
		// the texture's own width: the scaled width is 0 once the ray's scale is, and stays so
		Rectangle frame = myRay.getTexture().getFrame();
		float w = frame == null ? 0 : frame.getWidth();
		// The scale that stretches the texture to myRayLength, e.g. a 50 px frame and a length of
		// 100 give 2, so at 60 degrees the front is drawn at scale 1, that is 50 px. A missing or
		// zero-width frame gives 0 instead of a division by zero.
		float full = w <= 0 ? 0 : myRayLength / w;
		myRay.setScaleX(full * k[0]);
		// Below 0.01 a half is hidden rather than drawn as a sliver.
		myRay.setVisible(k[0] > 0.01f);
		myRayBack.setScaleX(-full * k[1]);
		myRayBack.setVisible(k[1] > 0.01f);
	}

	/**
	 * Applies ctv to the lamp and the ray (the light's own colour is the container's colour
	 * light).
	 */
	public void ctvUpdated() {
		if (myLamp != null) myLamp.setColorTransform(ctv);
		if (myRay != null) myRay.setColorTransform(ctv);
		if (myRayBack != null) myRayBack.setColorTransform(ctv);
	}
}
