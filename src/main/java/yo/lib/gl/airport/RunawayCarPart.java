/*
 * Builds one runaway car with a beacon light above it and drives it across the land width with a
 * walk script. The stage ticker ticks the sprite, the script and the beacon. When the walk
 * finishes without being cancelled, the car asks its parent CarsPart to dispose it.
 */
package yo.lib.gl.airport;

import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorWalkScript;
import rs.lib.texture.TextureSprite2;
import rs.lib.script.Script;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class RunawayCarPart extends LandscapePart {
	private Script carAnimation;
	private BeaconLight beacon;
	private Actor carSprite;
	private Listener tickListener = (e) -> {
		onTick((Event)e);
	};
	private Script.FinishListener animationFinishListener = (e) -> {
		// A cancelled walk, as from startDrive or doDetach, does not dispose the car; only a
		// finished crossing does.
		if (!carAnimation.isCancelled()) {
			((CarsPart)myParent).disposeCar(this);
		}
	};
	
	protected void onTick(Event e) {
		float dt = stageModel.ticker.deltaTime;
		carSprite.tick(dt);
		carAnimation.tick(dt);
		beacon.tick(dt);
	}

	@Override
	protected void doAttachDob() {
		DisplayObject content = buildDobForKey("RunawayCar");
		// Without the car symbol, carSprite stays null and the tick listener is never added;
		// CarsPart checks getCarSprite for this case.
		if (content == null) return;
		
		Actor actor = new Actor(content);
		carSprite = actor;
		myDob = carSprite;
		myCreatedDob = actor;
		myParent.getContentContainer().addChild(carSprite);
			
		TextureSprite2 lamp = (TextureSprite2)buildDobForKey("BeaconLight_Lamp");
		TextureSprite2 ray = (TextureSprite2)buildDobForKey("BeaconLight_Ray");
		ray.setFiltering(1);

		BeaconLight beacon = new BeaconLight(lamp, ray);
		carSprite.addChild(beacon);
		beacon.name = "beaconLight_mc";
		beacon.setVectorScale(getVectorScale());
		beacon.setRayLength(106.66667f);
		beacon.setAngleDelta(20);
		this.beacon = beacon;
		// The beacon sits at y = -14 * vectorScale within the car sprite.
		beacon.setY(-14 * getVectorScale());
		beacon.setScaleX(0.93333334f);
		beacon.setScaleY(0.93333334f);
		
		updateColors();
		
		stageModel.ticker.tickEvent.add(tickListener);
	}
	
	@Override
	protected void doDetach() {
		stageModel.ticker.tickEvent.remove(tickListener);
		if (carAnimation != null) {
			carAnimation.cancel();
			carAnimation = null;
		}
		if (beacon != null) {
			beacon.dispose();
		}
	}

	@Override
	protected void doPlay(boolean play) {
		if (carAnimation != null) {
			carAnimation.setPlay(play);
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.light) {
			updateColors();
		}
	}
	
	private void updateColors() {
		setDistanceColorTransform(carSprite.getContent(), 200);

		float[] ctv = beacon.ctv;
		// The beacon's fixed colour is concatenated with the light transform at distance 100, so
		// it follows scene lighting.
		ColorTransform.setColor(ctv, 0xFFB834);
		
		float[] t = ColorTransform.instance.identity();
		stageModel.findColorTransform(t, 100, "light");
		ColorTransform.concat(ctv, t);
		beacon.ctvUpdated();
	}
	
	public void startDrive() {
		Script tween = null;
		// Calling startDrive again cancels the running walk first, so only one walk drives the
		// sprite.
		if (carAnimation != null) {
			carAnimation.cancel();
		}
		
		ActorWalkScript tweenScript = new ActorWalkScript(carSprite);
		tweenScript.startX = 0;
		// The walk spans 0 to the land width; CarsPart sets the starting world x before calling
		// this.
		tweenScript.endX = getLandscapeView().getLand().getWidth();
		tween = tweenScript;
		carAnimation = tween;
		tween.setPlay(isPlay());
		tweenScript.onFinishCallback = animationFinishListener;
		tweenScript.start();
	}
	
	public Actor getCarSprite() {
		return carSprite;
	}
}
