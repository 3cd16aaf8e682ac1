/*
 * Wraps a SunGlowBox as a landscape part. The box is built and initialised on start, disposed with
 * the part, and follows the part's play state. Parallax is ignored.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.sky.space.SunGlowBox;

/**
 * Landscape part that shows the sun glow over the landscape view (after the land, so the glow
 * shines over the horizon). The glow box is built when the part starts.
 */
public class SunGlowBoxPart extends LandscapePart {
	private SunGlowBox myBox;

	public SunGlowBoxPart() {
		super("sunGlow");
	}

	@Override
	protected void doStart() {
		// The box exists only after start, so getBox returns null before doStart and after
		// dispose.
		myBox = new SunGlowBox(getYoStage());
		myBox.init();
	}

	@Override
	protected void doDispose() {
		if (myBox != null) {
			myBox.dispose();
			myBox = null;
		}
		super.doDispose();
	}

	@Override
	protected DisplayObject doCreateDob() {
		// If the display object is created before doStart, an empty container stands in, and the
		// glow box is not what this method returned.
		return myBox != null ? myBox : new DisplayObjectContainer();
	}

	@Override
	protected void doPlay(boolean value) {
		// Play changes before start have no box to reach.
		if (myBox != null) myBox.setPlay(value);
	}

	@Override
	protected void doReflectParallax() {
		// the glow follows the sun, not the land
	}

	public SunGlowBox getBox() {
		return myBox;
	}
}
