package yo.lib.gl.stage.sky.space;

import rs.lib.AppLog;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.Point2;
import rs.lib.event.DataEvent;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.gl.stage.sky.model.SunCrownAlphaInterpolator;

/**
 * Shows the sun when the sky model says it is observed. The `Sun` is created when content first
 * becomes visible, and full, stage or size sky changes invalidate the box. On validation the sun
 * is placed at the model's sun point and scaled by the model diameter. The crown is scaled by sun
 * elevation, and the body and crown share one colour transform mixing the sun colour with mist
 * cover.
 */
public class SunBox extends SkyPartBox {
	private Sun mySun;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private Point2 myTempPoint = new Point2();

	public SunBox (Sky sky) {
		super(sky);
	}

	protected void doContentVisible (boolean value) {
		if (value) {
			if (mySun == null) {
				name = "SunBox";
				mySun = new Sun(((ClassicSky)mySky).getAtlas());
				addChild(mySun);
			}
			invalidate();
		}
	}

	protected void doSkyChange(DataEvent e) {
		SkyModelDelta d = (SkyModelDelta)e.data;
		if (d.all || d.stageDelta != null || d.size) {
			invalidate();
		}
	}

	protected void doValidate () {
		update();
	}

	private void update () {
		SkyModel m = getSkyModel();
		boolean visible = m.isSunObserved();
		mySun.setVisible(visible);
		if (visible) {
			Point2 sunPoint = m.getSunPointInsideSky(myTempPoint);
			// Logs an analytics assert and falls back to point (100, 10) so the sun is still
			// drawn.
			if (sunPoint == null) {
				AppLog.logAnalyticsAssert("SunBox, skyModel.sunPoint not found", "skyModel.width=" + m.getWidth() + ", sunp=" + m.momentModel.astro.sunMoonState.sunPosition);
				sunPoint = myTempPoint;
				sunPoint.setX(100);
				sunPoint.setY(10);
			}
			mySun.setX(sunPoint.getX());
			mySun.setY(sunPoint.getY());
			float s = m.getSunDiameter() / SkyModel.DEFAULT_SUN_DIAMETER;
			// Scale is reapplied only when it differs by more than 0.01.
			if (Math.abs(mySun.getScaleX() - s) > 0.01) {
				mySun.setScaleX(s);
				mySun.setScaleY(s);
			}
			updateCrownScale();
			updateLight();
		}
	}

	private void updateCrownScale () {
		double sunElevation = getStageModel().momentModel.astro.sunMoonState.sunPosition.elevation;
		TextureSprite2 crown = mySun.getCrown();
		// The interpolator maps sun elevation to a value that is scaled by 0.6, so a value of 1
		// gives crown scale 0.6.
		float s = 0.6f * (Float)SunCrownAlphaInterpolator.instance.get((float)sunElevation);
		crown.setScaleX(s);
		crown.setScaleY(s);		
	}

	/**
	 * Queries the sun point again into the same temporary point. If the point or the mist cover is
	 * missing, it logs and returns, leaving the previous colour transform in place.
	 */
	private void updateLight () {
		int sunColor = getSkyModel().getSunColor();
		Point2 sunPoint = getSkyModel().getSunPointInsideSky(myTempPoint);
		int sunCoverColor = 0;
		if (sunPoint == null) {
			AppLog.logSevere("getModel().getSunPointInsideStage() is null");
			return;
		}
		if (getSkyModel() == null) {
			AppLog.logSevere("SunBox, getModel() is null");
			return;
		}
		if (getSkyModel().getMistCover() == null) {
			AppLog.logSevere("SunBox, getModel().getMistCover() is null");
			return;
		}
		AlphaColor overlappingCloud = getSkyModel().getMistCover().getAlphaColorForY(sunPoint.getY(), myTempAlphaColor);
		if (overlappingCloud != null && overlappingCloud.alpha != 0) {
			// Cloud alpha is passed through `getSunCoverAlpha` before being packed with the cloud
			// colour.
			float s = SkyModel.getSunCoverAlpha(overlappingCloud.alpha);
			sunCoverColor = ColorUtils.withAlpha(overlappingCloud.color, s);
		}
		float[] colorTransform = getStage().getColorBuffer();
		ColorTransform.setColorMix(colorTransform, sunColor, sunCoverColor);
		mySun.getBody().setColorTransform(colorTransform);
		// The crown gets the same transform as the body, so both tint identically.
		mySun.getCrown().setColorTransform(colorTransform);
	}

	public Sun getSun () {
		return mySun;
	}
}
