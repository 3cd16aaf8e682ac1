/*
 * Draws the moon as three centre-pivoted layers from one atlas: a back disc, a body showing frame
 * 15 with blend mode 1, and a 16-frame animated shadow scaled 1.1. `setPhase` chooses the shadow
 * frame or hides the shadow, and `setDarkSideColor` tints the back and shadow together. In debug
 * builds a tap listener is attached while the moon is on stage and steps a debug phase.
 */
package yo.lib.gl.stage.sky.space;

import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.TextureRegion;
import rs.lib.util.HexFormatter;

public class Moon extends DisplayObjectContainer {
	private static final int FRAME_COUNT = 16;
	private TapListener myTapListener = new TapListener();
	/**
	 * Adds 0.05 per tap and wraps to 0 once past 1.02, so about 21 taps cover the cycle.
	 */
	private TapListener.Handler2 onTap = new TapListener.Handler2() {
		public void handle (PointerEvent e) {
			myDebugMoonPhase += 0.05;
			if (myDebugMoonPhase > 1.02) {
				myDebugMoonPhase = 0;
			}
			setPhase(myDebugMoonPhase);
		}
	};
	private TextureSprite2 myBack;
	private TextureSprite2 myBody;
	private AnimatedSprite myShadow;
	private float myDebugMoonPhase = 0;

	public Moon (SpriteAtlas atlas) {
		name = "Moon";
		if (BuildFlags.debugMode) {
			setInteractive(true);
		}
		TextureRegion[] regions = new TextureRegion[FRAME_COUNT];
		for (int i = 0; i < FRAME_COUNT; i++) {
			// Frame names end in `i` as two hex digits.
			regions[i] = atlas.getRegion("moon_phase_" + HexFormatter.INSTANCE.toTwoDigits(i));
		}
		myBack = new TextureSprite2(atlas.getRegion("moon_back"));
		myBack.name = "back";
		myBack.setPivotX(myBack.getWidth() / 2);
		myBack.setPivotY(myBack.getHeight() / 2);
		addChild(myBack);
		myBody = new TextureSprite2(regions[15]);
		myBody.name = "body";
		myBody.setPivotX(myBody.getWidth() / 2);
		myBody.setPivotY(myBody.getHeight() / 2);
		myBody.setBlendMode(1);
		addChild(myBody);
		myShadow = new AnimatedSprite(regions);
		myShadow.name = "shadow";
		myShadow.setPivotX(myShadow.getWidth() / 2);
		myShadow.setPivotY(myShadow.getHeight() / 2);
		myShadow.setColor(0xFFFFFF);
		myShadow.setScaleX(1.1f);
		myShadow.setScaleY(1.1f);
		addChild(myShadow);
	}

	protected void doAdded () {
		super.doAdded();
		if (BuildFlags.debugMode) {
			myTapListener.attach(this, onTap);
		}
	}

	protected void doRemoved () {
		super.doRemoved();
		if (BuildFlags.debugMode) {
			myTapListener.detach();
		}
	}

	public void setDarkSideColor (int value) {
		myBack.setColor(value);
		myShadow.setColor(value);
	}
	
	public void setPhase (float value) {
		// Index is int((1 - value) * 17) - 1, with 16 clamped to 15. Value 0 gives 15, 0.5 gives
		// int(8.5) - 1 = 7, and 0.9 gives int(1.7) - 1 = 0.
		int phaseIndex = (int)((1 - value) * (FRAME_COUNT + 1)) - 1;
		if (phaseIndex == FRAME_COUNT) phaseIndex--;
		boolean isVisible = true;
		// A negative index hides the shadow when the phase is above 0.95, and otherwise uses frame
		// 0.
		if (phaseIndex < 0) {
			if (value > 0.95) {
				isVisible = false;
				phaseIndex = 0;
			}
			else {
				phaseIndex = 0;
			}
		}
		myShadow.setVisible(isVisible);
		if (isVisible) {
			myShadow.gotoFrame(phaseIndex);
		}
	}
	
	public TextureSprite2 getBody () {
		return myBody;
	}

	public void setShadowRotation (float angle) {
		myShadow.setRotation(angle);
	}
}
