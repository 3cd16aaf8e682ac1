/*
 * Animates hearts rising above a man's head. start() records a base Y from the Head bone of the
 * current armature and spawns the first heart. After that, each tick() moves every heart up,
 * enlarges it, fades it once it passes a line above the base, and removes it when fully faded. A
 * new heart spawns every 1500 delta units. tick() does nothing until start() has run.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.RandomUtil;

public class ManHeartsController {

	private Man myMan;
	private float myBaseY;
	private ArrayList<DisplayObject> myHearts = new ArrayList<DisplayObject>();
	private boolean myIsRunning = false;
	private float mySpawnTimer = -1;
	private float myYSpeed = 1;
	private float myScaleSpeed = 1;

	public ManHeartsController(Man man) {
		myMan = man;

		// The rise speed is 0.015 per delta unit, times the man's vector scale.
		myYSpeed = myMan.getVectorScale() * 0.01f * 1.5f;
		myScaleSpeed = 0.00005f;
	}

	public void dispose() {
	}

	public void start() {
		myBaseY = ((DisplayObjectContainer) myMan.getBody().getCurrentArmature().findBone("Head").getDisplay()).getCustomTransform()[5];
		myIsRunning = true;
		scheduleNextSpawn();
		spawn();
	}

	public void tick(float delta) {
		if (!myIsRunning) return;
		float vectorScale = myMan.getVectorScale();
		int size = myHearts.size();
		for (int i = 0; i < size; i++) {
			DisplayObject heart = myHearts.get(i);
			heart.setY(heart.getY() - myYSpeed * delta);
			float scale = heart.getScaleX() + myScaleSpeed * delta;
			heart.setScaleX(scale);
			heart.setScaleY(scale);
			float alpha = 1;
			// Hearts fade out while rising through the band above the fade line
			float fadeLine = myBaseY - 40 * vectorScale;
			if (heart.getY() < fadeLine) {
				float fadeDistance = 20 * vectorScale;
				alpha = (fadeDistance - (fadeLine - heart.getY())) / fadeDistance;
			}
			if (alpha < 0) {
				// Stepping i and size back keeps the loop on the element that slid into slot i.
				myHearts.remove(i);
				i--;
				size--;
				myMan.getContainer().removeChild(heart);
				alpha = 0;
			}
			heart.setAlpha(alpha);
		}

		// -1 marks that no spawn is pending. The timer is reset to -1 before scheduleNextSpawn
		// rearms it.
		if (mySpawnTimer != -1) {
			mySpawnTimer -= delta;
			if (mySpawnTimer < 0) {
				spawn();
				mySpawnTimer = -1;
				scheduleNextSpawn();
			}
		}
	}

	private void scheduleNextSpawn() {
		mySpawnTimer = 1500;
	}

	private void spawn() {
		float vectorScale = myMan.getVectorScale();
		TextureSprite2 heart = (TextureSprite2) myMan.getLandscapeView().getYoStage().getTextureController().landscapeShareTask.getTree().buildDisplayObject("Heart");
		heart.setPivotX(heart.getWidth() / 2);
		heart.setScaleX((0.8f) * vectorScale);
		heart.setScaleY((0.8f) * vectorScale);
		myMan.getContainer().addChild(heart);
		myHearts.add(heart);
		heart.setAlpha(RandomUtil.random(0.5f, 1f));
		heart.setX(RandomUtil.random(-4f, 4f) * vectorScale);
		heart.setY(myBaseY - vectorScale * 4);
	}
}
