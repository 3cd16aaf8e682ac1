/*
 * Shows a beacon light on the lighthouse while it is dark for humans. Attaching builds or clears
 * the light and subscribes to the stage ticker, which advances the light by each frame's delta
 * time. Light changes in the stage model rebuild or recolor it, and parallax updates move it. The
 * light is added to the part's parent container, so its position is copied from the part's display
 * object plus a small offset.
 */
package yo.lib.gl.mediterranean.parts;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class BeaconPart extends LandscapePart {
	private BeaconLight beaconLight;
	private Listener tickListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			tick((Event)event);
		}

		public void tick(Event e) {
			if (stageModel == null) AppLog.logSevere("stageModel is null");
			float delta = stageModel.ticker.deltaTime;
			if (beaconLight != null) beaconLight.tick(delta);
		}
	};
	private boolean play = true;
	/**
	 * NaN means setAngle was never called, so each new light starts at a random angle from 0 to
	 * 360.
	 */
	private float angle = Float.NaN;
	
	public BeaconPart() {
		super("beacon_mc");
	}
	
	@Override
	protected void doAttach() {
		
		updateBeacon();

		stageModel.ticker.tickEvent.add(tickListener);

	}

	@Override
	protected void doDetach() {
		stageModel.ticker.tickEvent.remove(tickListener);
		
		if (beaconLight != null ) {
			beaconLight.dispose();
			beaconLight = null;
		}
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateBeacon();
		}
		
	}

	protected void doReflectParallax() {
		super.doReflectParallax();
		updatePosition();
	}

	private void updateBeacon() {
		updateLight();
		updateColors();
	}

	private void updateLight() {
		boolean isDark = stageModel.light.isDarkForHuman();
		// Returns when the light already matches the darkness: present when dark, absent when not.
		if (beaconLight != null == isDark) return;
		// Daylight removes the existing light; darkness creates one and positions it at once.
		if (!isDark) {
			beaconLight.dispose();
			beaconLight = null;
			return;
		}
		
		beaconLight = createBeaconLight();
		updatePosition();
	}

	private BeaconLight createBeaconLight() {
		DisplayObjectContainer parent = getDob().parent;
		
		TextureSprite2 lampSprite = (TextureSprite2) buildDobForKey("BeaconLight_Lamp");
		
		TextureSprite2 lightSprite = (TextureSprite2) buildDobForKey("BeaconLight_Ray");
		lightSprite.setFiltering(1);

		BeaconLight beaconLight = new BeaconLight(lampSprite, lightSprite);
		parent.addChild(beaconLight);
		beaconLight.setVectorScale(getVectorScale());
		// Ray length is 450 vector units, e.g. 900 at vector scale 2, and the whole light is drawn
		// at 0.4 scale.
		float length = 450 * getVectorScale();
		beaconLight.setRayLength(length);
		float a = angle;
		if (Float.isNaN(a)) {
			a = (float) (Math.random() * 360);
		}
		beaconLight.setAngle(a);
		beaconLight.setScaleX(0.4f);
		beaconLight.setScaleY(0.4f);
		return beaconLight;
	}

	private void updateColors() {
		DisplayObjectContainer container = getContentContainer();
		// The lighthouse body uses SeaPart transform entry 2. The light takes entry 0 matched
		// against the model's "light" colours, and ctvUpdated tells it that its transform values
		// changed.
		setDistanceColorTransform(container.getChildByName("body_mc"), SeaPart.colorTransforms[2]);
		if (beaconLight != null) {
			float[] colorTransformV = beaconLight.ctv;
			stageModel.findColorTransform(colorTransformV, SeaPart.colorTransforms[0], "light");
			beaconLight.ctvUpdated();
		}
	}

	private void updatePosition() {
		if (beaconLight == null) return;
		// Offset 3 on x and 5 on y in vector units from the part's display object; at vector scale
		// 2 that is 6 and 10.
		beaconLight.setX(getDob().getX() + 3 * getVectorScale());
		beaconLight.setY(getDob().getY() + 5 * getVectorScale());
	}

	public void setPlay(boolean play) {
		this.play  = play;
	}

	public void setAngle(float value) {
		angle = value;
	}

}
