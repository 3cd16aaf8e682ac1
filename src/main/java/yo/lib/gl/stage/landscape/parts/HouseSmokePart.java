/*
 * Builds a Smoke effect from the shared "Puff2" textures on attach and places it at the set offset
 * scaled to pixels. Wind and light tint are refreshed on light and weather changes. The effect
 * follows the part's play state and is disposed on detach.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.texture.TextureRegion;

import yo.lib.gl.effects.smoke.Smoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Smoke from a house chimney at (dx, dy) vector units inside its parent, at the given distance:
 * drifting with the wind, lit by the ambient light, playing while the part plays.
 */
public class HouseSmokePart extends LandscapePart {
	private float myDx = 0;
	private float myDy = 0;
	private Smoke mySmoke;
	/**
	 * Reused buffer that findColorTransform fills on every update.
	 */
	private float[] myColorTransform = new float[8];

	public HouseSmokePart(float distance) {
		super();
		name = "houseSmoke";
		setDistance(distance);
	}

	/**
	 * Read only in doAttach, so a new location takes effect on the next attach.
	 */
	public void setLocation(float dx, float dy) {
		myDx = dx;
		myDy = dy;
	}

	@Override
	protected void doAttach() {
		TextureRegion[] puffs = getYoStage().getTextureController().landscapeShareTask.getTree().buildTextures("Puff2");
		mySmoke = new Smoke();
		mySmoke.setPuffTextures(puffs);
		float vs = getVectorScale();
		mySmoke.setX(myDx * vs);
		mySmoke.setY(myDy * vs);
		// Half size, on top of the vector scale.
		mySmoke.setScaleX(0.5f * vs);
		mySmoke.setScaleY(0.5f * vs);
		getContentContainer().addChild(mySmoke);
		// Wind and tint are applied before playback starts, so the first puffs already look right.
		update();
		mySmoke.setPlay(isPlay());
		// saturate is called only when attaching while already playing.
		if (isPlay()) mySmoke.saturate();
	}

	@Override
	protected void doDetach() {
		// Guards against detach without a matching attach.
		if (mySmoke == null) return;
		getContentContainer().removeChild(mySmoke);
		mySmoke.dispose();
		mySmoke = null;
	}

	@Override
	protected void doPlay(boolean play) {
		if (mySmoke != null) mySmoke.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.weather) update();
	}

	private void update() {
		if (mySmoke == null) return;
		// The 2D wind speed is the same value SnowBox uses for drift.
		mySmoke.setWindSpeed(stageModel.getWindSpeed2d());
		stageModel.findColorTransform(myColorTransform, myDistance);
		mySmoke.setColorTransform(myColorTransform);
	}
}
