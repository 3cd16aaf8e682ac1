/*
 * Places a face sprite at the centre of a cumulus cloud, registers itself as the cloud's Amelie
 * cloud, and fades the face by its age on each tick. Once its life ends it removes the sprite and
 * clears the cloud's link. AmelieClouds owns these objects and drops them when tick returns false.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import rs.lib.texture.TextureSprite2;

/**
 * A face peeking out of a cumulus cloud: it fades in, stays a while and fades out, then leaves
 * its cloud.
 */
public class AmelieCloud {
	public static final float FADE_MS = 1500;

	private final ClassicCumulusCloud myCloud;
	private final TextureSprite2 myFace;
	private final float myLifeMs;
	private float myAgeMs = 0;
	private boolean myIsDisposed = false;

	public AmelieCloud(ClassicCumulusCloud cloud, TextureSprite2 face, float lifeMs) {
		myCloud = cloud;
		myFace = face;
		myLifeMs = lifeMs;
		// Centred on the cloud, using both sizes at construction time.
		face.setX(cloud.getWidth() / 2 - face.getWidth() / 2);
		face.setY(cloud.getHeight() / 2 - face.getHeight() / 2);
		// Starts invisible and is first shown by the first tick.
		face.setAlpha(0);
		cloud.addChild(face);
		// The link marks the cloud as taken, so AmelieClouds does not put a second face in it.
		cloud.setAmelieCloud(this);
	}

	/**
	 * Alpha of the face at an age within its life: fading in, full, fading out.
	 */
	public static float computeAlpha(float ageMs, float lifeMs) {
		// For example, with a life of 8000 ms, age 500 gives 0.33, age 4000 gives 1 after
		// clamping, and age 7700 gives 0.2. A life shorter than 3000 ms never reaches full alpha.
		if (ageMs <= 0 || ageMs >= lifeMs) return 0;
		float a = Math.min(ageMs / FADE_MS, (lifeMs - ageMs) / FADE_MS);
		return Math.max(0, Math.min(1, a));
	}

	/**
	 * Ages the face; false once its life is over (and it is disposed).
	 */
	public boolean tick(float deltaMs) {
		if (myIsDisposed) return false;
		myAgeMs += deltaMs;
		// The age that reaches the life disposes the face without setting its alpha again.
		if (myAgeMs >= myLifeMs) {
			dispose();
			return false;
		}
		myFace.setAlpha(computeAlpha(myAgeMs, myLifeMs));
		return true;
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		if (myFace.parent != null) myFace.parent.removeChild(myFace);
		// Clears the cloud's link only if it still points to this face.
		if (myCloud.getAmelieCloud() == this) myCloud.setAmelieCloud(null);
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
}
