/*
 * Loads the bolt atlas once through a TextureAtlasLoadTask and builds Lightening sprites from it
 * by index. While the box's content is visible it listens to the stage thunder, raising its alpha
 * to 1 when a flash starts and lowering it to 0.75 when the flash ends. Disposing cancels a load
 * that is still running.
 */
package yo.lib.gl.stage.sky.lightening;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.task.Task2;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.stage.model.thunder.ThunderboltEvent;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

/**
 * Holds the lightning bolts of the sky. Its atlas ("lightening" in the stage clips) is loaded on
 * the first preload(); while a thunderstorm bolt flashes, the box is shown brighter.
 */
public class LighteningBox extends SkyPartBox {
	public static final String ATLAS_NAME = "stage/sky/lightening";
	public static final int BOLT_COUNT = 5;

	private TextureAtlasLoadTask myPreloadTask;

	private Listener<Event> onBolt = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			String type = e.getType();
			// Other bolt events, such as START and FINISH, leave the alpha unchanged.
			if (ThunderboltEvent.FLASH_START.equals(type)) setAlpha(1);
			else if (ThunderboltEvent.FLASH_END.equals(type)) setAlpha(0.75f);
		}
	};

	public LighteningBox(Sky sky) {
		super(sky);
		name = "lightening";
	}

	@Override
	protected void doContentVisible(boolean value) {
		// Subscribed only while the content is visible, so hidden boxes ignore bolts.
		if (value) getStageModel().thunder.onBolt.add(onBolt);
		else getStageModel().thunder.onBolt.remove(onBolt);
	}

	@Override
	protected void doDispose() {
		if (myPreloadTask != null) {
			if (myPreloadTask.isRunning()) myPreloadTask.cancel();
			myPreloadTask = null;
		}
		super.doDispose();
	}

	public boolean isPreloaded() {
		// True only after the task succeeded and actually produced an atlas.
		return myPreloadTask != null && myPreloadTask.isSuccess() && myPreloadTask.getAtlas() != null;
	}

	public Task2 preload() {
		// The task is made once. Later calls return the same task, even a failed or cancelled one.
		if (myPreloadTask == null) {
			String url = getStageModel().clipDir + "/" + ATLAS_NAME;
			myPreloadTask = new TextureAtlasLoadTask(mySky.getYoStage().getRenderer(), url);
			myPreloadTask.start();
		}
		return myPreloadTask;
	}

	/**
	 * A new bolt from picture number index (1..BOLT_COUNT) of the atlas; the atlas must be loaded.
	 */
	public Lightening createLightening(int index) {
		SpriteAtlas atlas = myPreloadTask == null ? null : myPreloadTask.getAtlas();
		if (atlas == null) throw new IllegalStateException("LighteningBox is not preloaded");
		// Out-of-range indices are clamped: 0 becomes 1 and 9 becomes BOLT_COUNT, 5.
		int i = Math.max(1, Math.min(BOLT_COUNT, index));
		TextureSprite2 body = new TextureSprite2(atlas.getRegion("lightening" + i));
		return new Lightening(body);
	}
}
