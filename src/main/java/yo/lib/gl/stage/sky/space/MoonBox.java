package yo.lib.gl.stage.sky.space;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.Point2;
import rs.lib.event.DataEvent;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * Keeps the moon positioned, scaled and tinted from the sky model. The `Moon` is created the first
 * time content becomes visible, and full or stage sky changes invalidate the box. Validation then
 * hides the moon under cloud cover or against a bright sky. Otherwise it places and scales it,
 * sets the phase and the shadow rotation, and mixes the body colour toward any mist at the moon's
 * height.
 */
public class MoonBox extends SkyPartBox {
	/**
	 * Sky luminance at or above 0.60 hides the moon; below 0.05 it is fully visible.
	 */
	private static float INVISIBLE_SKY_LUMINANCE = 0.60f;
	private static float FULL_VISIBLE_SKY_LUMINANCE = 0.05f;
	private float myAlpha;
	private Moon myMoon;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private Point2 myTempPoint = new Point2();

	public MoonBox (ClassicSky sky) {
		super(sky);
		name = "moonBox";
	}
	
	protected void doContentVisible (boolean value) {
		if (value) {
			if (myMoon == null) {
				myMoon = new Moon(((ClassicSky)mySky).getAtlas());
				addChild(myMoon);
			}
			invalidate();
		}
	}

	protected void doSkyChange(DataEvent e) {
		SkyModelDelta d = (SkyModelDelta)e.data;
		if (d.all || d.stageDelta != null) {
			invalidate();
		}
	}

	protected void doValidate () {
		update();
	}

	private void update () {
		boolean visible = true;
		visible &= !getSkyModel().isCoveredWithClouds();
		if (!visible) {
			myMoon.setVisible(visible);
			return;
		}
		// Alpha from the sky colour behind the moon, also used later as the colour-mix amount.
		myAlpha = computeMoonAlpha();
		visible = myAlpha > 0;
		myMoon.setVisible(visible);
		if (!visible) return;
		getSkyModel().getMoonPointInsideSky(myTempPoint);
		myMoon.setX(myTempPoint.getX());
		myMoon.setY(myTempPoint.getY());
		float s = getSkyModel().getMoonDiameter() / SkyModel.DEFAULT_MOON_DIAMETER;
		// Scale is reapplied only when it drifts by more than 0.005.
		if (Math.abs(myMoon.getScaleX() - s) > 0.005) {
			myMoon.setScaleX(s);
			myMoon.setScaleY(s);
		}
		myMoon.setDarkSideColor(getSkyModel().createMoonDarkColor());
		myMoon.setPhase((float)getStageModel().getAstro().sunMoonState.phase);
		// A negative earth-position X turns the whole moon by π.
		boolean inAntigeoMode = getSkyModel().momentModel.location.getInfo().getEarthPosition().getX() < 0;
		double sourceMoonAngle = getStageModel().getAstro().sunMoonState.moonAngle;
		// A source angle of 30 degrees gives -120, which becomes -2.094 radians below.
		float moonAngle = (float)(-sourceMoonAngle - 90);
		myMoon.setRotation(inAntigeoMode ? (float)Math.PI : 0);
		myMoon.setShadowRotation((float)(moonAngle * Math.PI / 180));
		AlphaColor overlappingMist = getSkyModel().getMistCover().getAlphaColorForY(myMoon.getY(), myTempAlphaColor);
		// Stays 0 when there is no mist or its alpha is 0.
		int mistModifiedColorMix = 0;
		if (overlappingMist != null) {
			if (overlappingMist.alpha > 0) {
				mistModifiedColorMix = ColorUtils.withAlpha(overlappingMist.color, overlappingMist.alpha);
			}
		}
		float[] colorTransform = getStage().getColorBuffer();
		// Mixes white toward the mist colour, passing `myAlpha` as the fourth argument.
		ColorTransform.setColorMix(colorTransform, 0xFFFFFF, mistModifiedColorMix, myAlpha);
		myMoon.getBody().setColorTransform(colorTransform);
	}

	/**
	 * Linear between the two thresholds: luminance 0.325 gives 1 - 0.275 / 0.55 = 0.5.
	 */
	private float computeMoonAlpha () {
		float moonScreenElevation = getSkyModel().getMoonScreenElevation();
		float moonScreenY = getSkyModel().moonElevationToY(moonScreenElevation);
		int colorAtY = getSkyModel().getSkyColorForY(moonScreenY);
		float lum = ColorUtils.luminance(colorAtY);
		float sa = 1;
		if (lum < FULL_VISIBLE_SKY_LUMINANCE)
			sa = 1;
		else if (lum >= INVISIBLE_SKY_LUMINANCE)
			sa = 0;
		else {
			sa = 1 - (lum - FULL_VISIBLE_SKY_LUMINANCE) / (INVISIBLE_SKY_LUMINANCE - FULL_VISIBLE_SKY_LUMINANCE);
		}
		return sa;
	}

	public Moon getMoon () {
		return myMoon;
	}
}
