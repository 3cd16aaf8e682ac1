/*
 * Keeps a list of live AmelieCloud faces, ages them each tick, and drops those whose tick reports
 * the end of their life. New faces go only into clouds of the field that have no face yet. Nothing
 * spawns until atlas is set, and a face picture missing from the atlas silently skips that spawn.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureSprite2;

/**
 * Faces in the clouds: once its atlas (set by the AmelieController) is loaded, a face can appear
 * in one random cloud, or, as a surprise, in every cloud at once.
 */
public class AmelieClouds {
	public static final String REGION_PREFIX = "amelie";
	public static final int FACE_COUNT = 3;
	public static final float LIFE_MS = 8000;

	public SpriteAtlas atlas;
	private final ClassicCloudField myField;
	private final ArrayList<AmelieCloud> myFaces = new ArrayList<AmelieCloud>();

	public AmelieClouds(ClassicCloudField field) {
		myField = field;
	}

	public void dispose() {
		// Disposes each face, which also removes its sprite and frees its cloud.
		for (AmelieCloud face : new ArrayList<AmelieCloud>(myFaces)) face.dispose();
		myFaces.clear();
		atlas = null;
	}

	public void tick(float deltaMs) {
		// Runs backwards, so remove(i) does not skip the next face.
		for (int i = myFaces.size() - 1; i >= 0; i--) {
			if (!myFaces.get(i).tick(deltaMs)) myFaces.remove(i);
		}
	}

	public int getFaceCount() {
		return myFaces.size();
	}

	public void spawnInRandomCloud() {
		ArrayList<ClassicCumulusCloud> free = new ArrayList<ClassicCumulusCloud>();
		for (ClassicCumulusCloud cloud : myField.getClouds()) {
			if (cloud.getAmelieCloud() == null) free.add(cloud);
		}
		// Nothing happens when every cloud already shows a face.
		if (free.isEmpty()) return;
		spawnIn(free.get((int) (Math.random() * free.size())), LIFE_MS);
	}

	public void spawnSurprise() {
		for (ClassicCumulusCloud cloud : myField.getClouds()) {
			// Surprise faces live half as long, 4000 ms.
			if (cloud.getAmelieCloud() == null) spawnIn(cloud, LIFE_MS / 2);
		}
	}

	private void spawnIn(ClassicCumulusCloud cloud, float lifeMs) {
		if (atlas == null) return;
		// Picks a picture index from 1 to FACE_COUNT, so regions "amelie1" to "amelie3".
		int index = 1 + (int) (Math.random() * FACE_COUNT);
		if (atlas.getRegion(REGION_PREFIX + index) == null) return;
		TextureSprite2 face = new TextureSprite2(atlas.getRegion(REGION_PREFIX + index));
		myFaces.add(new AmelieCloud(cloud, face, lifeMs));
	}
}
