/*
 * One boat crossing one side of the SeaPart, owned by a CuttersPart. Attaching builds the boat
 * sprite in that side's container and subscribes to the stage ticker, which advances the walk
 * script. startAt picks a random depth and speed and starts a walk that moves the sprite across
 * with an optional one-shot sound. When the walk ends on its own, the parent disposes this part;
 * detaching cancels the walk, and a cancelled walk is not reported.
 */
package yo.lib.gl.mediterranean.parts;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.ActorWalkScript;
import rs.lib.script.Script;
import rs.lib.sound.SoundLoop;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class CutterPart extends LandscapePart {
	private BoatSprite cutterSprite;
	private Script tween;
	private Script.FinishListener onTweenFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script tween) {
			// A cancel from doDetach also finishes the script and must not lead to a second
			// removal.
			if (CutterPart.this.tween.isCancelled()) return;
			CuttersPart parent = (CuttersPart) myParent;
			parent.removeCutter(CutterPart.this);
		}
	};
	/**
	 * Index into the SeaPart side containers and into cutterPositions; the parent chooses it.
	 */
	private int side;
	private Listener tickListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			update((Event)event);
		}
		
		public void update(Event event) {
			float delta = stageModel.ticker.deltaTime;
			tween.tick(delta);
			
		}
	};
	private SoundLoop cutterSound;

	public CutterPart(int side) {
		this.side = side;
	}
	
	@Override
	protected void doInit() {
		if (getSoundManager() != null) {
			cutterSound = new SoundLoop(getSoundManager(), "yolib/cutter_loop_short_1.ogg");
			cutterSound.loopCount = 1;
		}
	}

	@Override
	protected void doDispose() {
		if (cutterSound != null) {
			cutterSound.dispose();
			cutterSound = null;
		}
	}

	protected void doAttachDob() {
		CuttersPart cutters = (CuttersPart) myParent;
		SeaPart seaPart = cutters.getSeaPart();
		DisplayObjectContainer sideContainer = seaPart.getSideContainers()[side];
		TextureSprite2 sprite = (TextureSprite2) buildDobForKey("Cutter");
		// Without a Cutter texture no dob is created, and the parent then removes this part.
		if (sprite == null) return;
		cutterSprite = new BoatSprite(sprite);
		cutterSprite.setScale(3.5f);
		cutterSprite.setProjector(seaPart.getProjector());
		sideContainer.addChild(cutterSprite);
		myCreatedDob = cutterSprite;
		// Storing the sprite as both created dob and dob makes getDob return it, which the parent
		// checks right after adding this part.
		myDob = cutterSprite;
		stageModel.ticker.tickEvent.add(tickListener);
	}

	public void startFromEdge() {
		startAt(false);
	}
	
	/**
	 * Must run after attachment, since it uses the sprite built in doAttachDob.
	 */
	public void startAt(boolean isInitialStart) {
		float vectorScale = getVectorScale();
		CutterPosition position = SeaPart.cutterPositions[side];
		float z = RandomUtil.random(position.zMin, position.zMax);
		cutterSprite.setWorldZ(z);
		cutterSprite.reflectZ();
		// Speed scale is a random 5 to 10 with a random sign, times vector scale, so at vector
		// scale 1 the boat's xSpeed is 100 to 200 in either direction.
		cutterSprite.setSpeedScale(randomOffset() * vectorScale);
		updateColorTransform();
		cutterSprite.setWorldY(SeaPart.cutterY * vectorScale);
		ActorWalkScript w = new ActorWalkScript(cutterSprite);
		tween = w;
		// The walk spans the side's x range plus 100 vector units beyond each end, and it fades
		// over that same margin.
		float onScreenRange = 100 * vectorScale;
		w.setPlay(isPlay());
		w.startX = position.minX * vectorScale - onScreenRange;
		w.endX = position.maxX * vectorScale + onScreenRange;
		LandscapeView view = getLandscapeView();
		w.screenRange = view.getLand().getWidth();
		w.fadeWidth = onScreenRange;
		if (cutterSound != null) {
			w.soundLoop = cutterSound;
		}
		float zf = SeaPart.cutterPositions[0].zMin;
		// Opacity falls with the square of depth relative to side 0's zMin: a boat twice that
		// depth gets a quarter of the opacity, because 0.25 * 4 cancels to 1.
		float alpha = zf * zf / (z * z);
		w.opacity = alpha * 0.25f * 4;

		float startWorldX;
		// The initial start places the boat anywhere on its path. Later starts enter from the edge
		// behind its motion: startX when xSpeed is positive, endX otherwise.
		if (isInitialStart) {
			startWorldX = RandomUtil.random(w.startX, w.endX);
		} else {
			startWorldX = cutterSprite.xSpeed > 0 ? w.startX : w.endX;
		}

		cutterSprite.setScreenX(startWorldX);
		w.onFinishCallback = onTweenFinish;
		w.start();
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.tickEvent.remove(tickListener);
		
		if (tween != null) {
			tween.cancel();
			tween = null;
		}
	}

	protected void doPlay(boolean value) {
		if (tween != null) tween.setPlay(value);
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateColorTransform();
		}
	}
	
	private void updateColorTransform() {
		// Colour follows the boat's world depth, using the "snow" key.
		setDistanceColorTransform(getDob(), cutterSprite.getWorldZ(), "snow");
	}
	
	private float randomOffset() {
		float r = RandomUtil.random(5.0f, 10.0f);
		return (Math.random() < 0.5) ? -r : r;
	}

}
