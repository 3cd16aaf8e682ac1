/*
 * Shows one plane symbol from the atlas held by the enclosing PlanesPart and drives it from the
 * stage ticker. Building the display object needs that atlas loaded. Each ticker event then ticks
 * the sprite and, when one is set, the current motion script. Lights follow daylight and the
 * facing side: they are recomputed on build, on stage light changes and whenever the sprite flips.
 * Only one tween is held, and setting another cancels the previous one.
 */
package yo.lib.gl.airport;

import rs.lib.AppLog;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.texture.ColorTransformer;
import rs.lib.texture.TextureSprite2;
import rs.lib.script.Script;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PlanePart extends LandscapePart {
	private Actor planeSprite;
	private String symbolId;
	private Script tween;
	private Listener updateListener = (e) -> {
		updateLights();
	};
	private Listener tickListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onTick((Event)e);
		}

		private void onTick(Event e) {
			float deltaTime = stageModel.ticker.deltaTime;
			
			if (!AppLog.fileLogging) {
				// blink the top light briefly once a second
				DisplayObjectContainer dobc = (DisplayObjectContainer)planeSprite.getContent();
				// Visible while the scaled millisecond clock is in the first 50 of every 1000, so
				// the light flashes briefly once per scaled second.
				dobc.getChildByName("topLight_mc").setVisible((double)System.currentTimeMillis() / AppLog.logScale % 1000 < 50);
			}

			planeSprite.tick(deltaTime);
			if (tween != null) {
				tween.tick(deltaTime);
			}
		}
	};
	
	public PlanePart(String symbolId) {
		this.symbolId = symbolId;
	}

	@Override
	protected void doAttach() {
		stageModel.ticker.tickEvent.add(tickListener);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.tickEvent.remove(tickListener);
		// The tween is dropped on detach, so after a reattach there is no motion until setTween is
		// called again.
		if (tween != null) {
			tween.cancel();
			tween = null;
		}
	}
	
	@Override
	protected void doAttachDob() {
		PlanesPart planesPart = (PlanesPart)myParent.getParent();
		SpriteTree tree = planesPart.getAtlas();
		// The atlas comes from the grandparent PlanesPart, and building a plane before it is
		// loaded is an error.
		if (tree == null) {
			throw new RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet");
		}
		DisplayObject dob = tree.buildDisplayObject(symbolId);
		// When the symbol cannot be built, planeSprite stays null and updateLights returns early.
		if (dob == null) {
			AppLog.logSevere("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId);
			return;
		}
		Actor actor = new Actor(dob);
		planeSprite = actor;
		actor.data = this;
		DisplayObjectContainer dobc = (DisplayObjectContainer)dob;
		DisplayObject mc = dobc.getChildByName("topLight_mc");
		mc.setVisible(!mc.isVisible());
		myDob = planeSprite;
		TextureSprite2 bodySprite = (TextureSprite2)dobc.getChildByName("body_mc");
		// Width is taken from the body alone, so it matches the body rather than the whole
		// content.
		planeSprite.setWidth(bodySprite.getWidth());
		myParent.getContentContainer().addChild(planeSprite);
		// Lights are recomputed on every flip, since the wing light colour depends on facing.
		planeSprite.onFlipX.add(updateListener);
		updateLights();
	}
	
	@Override
	protected void doDetachDob() {
		myDob.parent.removeChild(myDob);
	}
	
	@Override
	protected void doPlay(boolean play) {
		if (tween != null) {
			tween.setPlay(play);
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.light) {
			updateLights();
		}
	}
	
	private void updateLights() {
		
		if (planeSprite == null) return;
		
		DisplayObjectContainer dobc = (DisplayObjectContainer)planeSprite.getContent();
		DisplayObject body = dobc.getChildByName("body_mc");
		DisplayObject topLight = dobc.getChildByName("topLight_mc");
		DisplayObject tailSpot = dobc.getChildByName("tailSpot_mc");
		DisplayObject cabinLight = dobc.getChildByName("cabinLight_mc");
		DisplayObject closeWingLight = dobc.getChildByName("closeWingLight_mc");
		boolean dark = stageModel.light.isDarkForHuman();
		
		// The body is tinted for distance 200. ct holds the light transform at that same distance
		// and is reused by the top light and, concatenated, by the wing light.
		setDistanceColorTransform(body, 200);

		float[] ct = ColorTransform.instance.identity();
		stageModel.findColorTransform(ct, 200, "light");

		if (topLight != null) {
			topLight.setVisible(dark);
			if (dark) {
				ColorTransformer.applyColorTransform(topLight, ct);
			}
		}
		
		if (tailSpot != null) {
			tailSpot.setVisible(dark);
			// The tail spot shows in the dark, but its light and mask children are always hidden.
			DisplayObjectContainer ts = (DisplayObjectContainer)tailSpot;
			DisplayObject light = ts.getChildByName("light_mc");
			DisplayObject mask = ts.getChildByName("mask_mc");
			light.setVisible(false);
			mask.setVisible(false);
		}

		if (cabinLight != null) {
			cabinLight.setVisible(dark);
			if (dark) {
				setDistanceColorTransform(cabinLight, 200, "light");
			}
		}
		closeWingLight.setVisible(dark);
		// navigation light colour depends on the side facing the viewer
		int color = getPlaneSprite().isFlipX() ? 0xff0000 : 0x00ff00;

		float[] ct2 = ColorTransform.instance.identity();
		ColorTransform.setColor(ct2, color);
		ColorTransform.concat(ct2, ct);
		ColorTransformer.applyColorTransform(closeWingLight, ct2);
	}

	public void setTween(Script tween) {
		// A previous tween is cancelled before being replaced.
		if (this.tween != null) {
			this.tween.cancel();
		}
		this.tween = tween;
		// The new tween adopts the part's current play state before starting.
		tween.setPlay(isPlay());
		tween.start();
	}
	
	/**
	 * A taxiing plane's walk along the ground; like every tween it is ticked by this part.
	 */
	public void setWalkTween(Script tween) {
		setTween(tween);
	}

	/**
	 * A take-off or fly-by motion; like every tween it is ticked by this part.
	 */
	public void setTakeOffTween(Script tween) {
		setTween(tween);
	}

	public Actor getPlaneSprite() {
		return planeSprite;
	}
	
	public boolean hasBoingSound() {
		return ObjectUtils.equal(symbolId, "Boing1");
	}

	public PlanesPart getParentNode() {
		// Same grandparent lookup that doAttachDob uses for the atlas.
		return (PlanesPart)myParent.getParent();
	}
}
