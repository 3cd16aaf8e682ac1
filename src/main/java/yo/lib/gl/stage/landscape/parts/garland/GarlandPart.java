/*
 * Keeps a Garland in the part's content container while the part is attached: it is built in
 * doAttach and disposed in doDetach. Lamp scale, glow alpha and style are stored in the myInit
 * fields, so values set before attach reach the new garland. Period, offPhase and frameFraction
 * are copied only when they differ from -1 or NaN. Light is recomputed on attach, on stage-model
 * light changes and on distance changes, and is passed to the garland as a color transform and a
 * night flag.
 */
package yo.lib.gl.stage.landscape.parts.garland;

import rs.lib.core.color.ColorTransform;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Landscape part that owns a Garland while attached. Settings are kept in the myInit fields and
 * applied when the garland is created.
 */
public class GarlandPart extends LandscapePart {
	private Garland myGarland;
	/**
	 * Buffer that updateLight refills on each call through findColorTransform, so no new array is
	 * made per light change.
	 */
	float[] lampCtv = ColorTransform.instance.identity();
	public int period = -1;
	public float offPhase = Float.NaN;
	public float frameFraction = Float.NaN;

	private float myInitLampScale = 1;
	private float myInitGlowAlpha = 1;
	private int myInitStyle = 1;

	public GarlandPart(String id) {
		super(id);
		myDistance = 1000;
	}

	protected void doAttach () {
		// With no display object no garland is made, and every later method that checks myGarland
		// does nothing until the next attach.
		if (myDob == null) return;
		myGarland = new Garland(getContentContainer(), getStageModel().ticker);
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		myGarland.setPlay(isPlay());
		myGarland.lampScale = myInitLampScale;
		myGarland.glowAlpha = myInitGlowAlpha;
		myGarland.setStyle(myInitStyle);
		// -1 and NaN mean "not set", so the garland keeps its own value for that setting.
		if (period != -1) {
			myGarland.period = period;
		}
		if (!Float.isNaN(offPhase)) {
			myGarland.offPhase = offPhase;
		}
		if (!Float.isNaN(frameFraction)) {
			myGarland.frameFraction = frameFraction;
		}
		updateLight();
	}

	protected void doDetach() {
		if (myGarland != null) {
			myGarland.dispose();
			myGarland = null;
		}
	}
	
	protected void doPlay(boolean isPlay) {
		if (myGarland != null) {
			myGarland.setPlay(isPlay);
		}
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();
		}
	}

	private void updateLight () {
		if (myGarland == null) return;
		// The transform depends on myDistance, which is why setDistance calls updateLight after
		// changing it.
		stageModel.findColorTransform(lampCtv, myDistance, "light");
		boolean isNight = stageModel.light.isDarkForHuman();
		myGarland.updateLight(lampCtv, isNight);
	}
	
	public void setLampScale(float v) {
		if (myGarland != null) {
			myGarland.lampScale = v;
			// The value is also stored so that a garland created on a later attach starts with it.
			myInitLampScale = v;
		}
		else {
			myInitLampScale = v;
		}
	}

	public void setGlowAlpha(float v) {
		if (myGarland != null) {
			myGarland.glowAlpha = v;
			myInitGlowAlpha = v;
		}
		else {
			myInitGlowAlpha = v;
		}
	}
	
	public void setDistance (float d) {
		super.setDistance(d);
		updateLight();
	}
	
	public void setStyle(int style) {
		if (myGarland != null) {
			myGarland.setStyle(style);
			myInitStyle = style;
		}
		else {
			myInitStyle = style;
		}
	}
	
	public Garland getGarland() {
		return myGarland;
	}
}
