/*
 * Draws a glow sprite over the sun and recomputes it on every sky model change. Visibility
 * subscribes to the sky's change signal, and each change invalidates so doValidate runs again.
 * doValidate hides the glow unless the sun is visible, observed, wanted by the view, shining
 * through clouds and overcast is below 1; otherwise it places, scales and tints it. init must run
 * first because it creates the sprite.
 */
package yo.lib.gl.stage.sky.space;

import rs.lib.color.ColorConverter;
import rs.lib.color.HslColor;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.FloatFormatter;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SunGlowAlphaInterpolator;
import yo.lib.gl.stage.sky.model.SunGlowScaleInterpolator;

/**
 * Shows the glow around the sun.
 * Updates its visibility, position, color, size and alpha.
 */
public class SunGlowBox extends StagePartBox {
	private TextureSprite2 myGlow;
	
	public SunGlowBox(YoStage stage) {
		super(stage);
	}
	
	public void init () {
		myGlow = new TextureSprite2(myYoStage.getTextureController().skyAtlasTask.getAtlas().getRegion("glow"));
		// The centre pivot makes the glow sit on the sun position and scale around it.
		myGlow.setPivotX(myGlow.getWidth() / 2);
		myGlow.setPivotY(myGlow.getHeight() / 2);
		if(myGlow != null){	
			myGlow.setVisible(false);
			addChild(myGlow);
		}
	}
	
	@Override
	protected void doLayout () {
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		// sun glow 
		SkyModel sky = myYoStage.getLandscape().getView().getSkyModel();
		// Removing first stops the listener from being added twice when visibility is set true
		// repeatedly.
		sky.onChange.remove(onSkyChange);
		if (value) {
			sky.onChange.add(onSkyChange);
		}
	}
	
	@Override
	protected void doValidate() {
		boolean weHaveSunShineThroughClouds = false;
		boolean allowGlow = false;
		// sun glow 
		float alpha = 1;
		float scale = 1;
		LandscapeView view = myYoStage.getLandscape().getView();
		SkyModel sky = view.getSkyModel();
		allowGlow = sky.isSunVisible() && sky.isSunObserved();
		if(allowGlow)allowGlow = view.wantSky();
		if (!allowGlow) {
			myGlow.setVisible(false);
		} else {
			float sunShineThroughLevel = 1;
			// The sun point goes to global coordinates for the view's shine-through query, whose
			// radius is converted the same way, then back to local for placing the sprite.
			sky.getSunPointInsideStage(myTempPoint);
			myYoStage.localToGlobal(myTempPoint, myTempPoint);
			if(view != null){
				float sunDiam = distanceLocalToGlobal(sky.getSunDiameter() *  sky.getScale() / 2);
				sunShineThroughLevel = view.getSunShineThroughLevel(myTempPoint.getX(), myTempPoint.getY(), sunDiam);
				weHaveSunShineThroughClouds = sunShineThroughLevel > 0;
			}
			myYoStage.globalToLocal(myTempPoint, myTempPoint);
			
			float sunShineX = myTempPoint.getX();
			float sunShineY = myTempPoint.getY();
			float overcastLevel = getModel().getWeather().sky.getOvercastTransitionPhase();
			allowGlow = weHaveSunShineThroughClouds && overcastLevel != 1;
			myGlow.setVisible(allowGlow);
			if (allowGlow) {
				
				float sunElevation = sky.getSunScreenElevation();
				sunShineThroughLevel = seenLevelToShineLevel(sunShineThroughLevel);
				int weatherColor = getModel().air.distanceMistCover(4500);
				// The top byte of the ARGB mist colour is its alpha; a mist alpha of 180 gives a
				// mix factor of 1 and 255 gives 0, so thick mist hides the glow.
				float alphaValue = (weatherColor >> 24) & 0xff;
				float mistMixAlpha = 1;
				if(alphaValue > 0)mistMixAlpha = FloatFormatter.mapRange(alphaValue, 180, 255, 1, 0);
				alpha = .8f * (Float)SunGlowAlphaInterpolator.instance.get(sunElevation) * sunShineThroughLevel * mistMixAlpha;
				// Overcast fades the glow twice as fast as its phase: 0.25 halves alpha, 0.5 or
				// more zeroes it, and saturation below drops by the same factor.
				alpha *= 1 - Math.min(1, overcastLevel * 2);
				scale = (Float)SunGlowScaleInterpolator.instance.get(sunElevation); 
				scale *= 15;
				myGlow.setScaleX(scale * sky.getScale());
				myGlow.setScaleY(scale * sky.getScale());
				myGlow.setX(sunShineX);
				myGlow.setY(sunShineY);
				ColorConverter.rgbToHsl(sky.getSunColor(), myTempHsl);
				myTempHsl.setSaturation(myTempHsl.getSaturation() * (1 - overcastLevel * 2));
				int glowColor = ColorConverter.hslToRgb(myTempHsl);
				float[] ct = getStage().getColorBuffer();
				// Fills the stage's shared colour buffer from the glow colour, mist colour and
				// alpha, then applies it to the sprite.
				ColorTransform.setColorMix(ct, glowColor, weatherColor, alpha);
				myGlow.setColorTransform(ct);
			}
		}
	}
	
	/**
	 * A seen level of 0.7 or more gives full shine; below that it is divided by 0.7 with a floor
	 * of 0.4 unless zero, so 0.35 gives 0.5, 0.1 gives 0.4 and 0 stays 0.
	 */
	private float seenLevelToShineLevel (float seenLevel) {

		float sunShineLevel = 0.7 < seenLevel ? 1 : seenLevel / 0.7f; 
		if(sunShineLevel != 0 && sunShineLevel < 0.4) {
			sunShineLevel = 0.4f;
		}
		return sunShineLevel;
	}
	
	private Listener<Event> onSkyChange = new Listener<Event>() { public void onEvent(Event event) {
		invalidate();
	} };

	private HslColor myTempHsl = new HslColor();
	private Point2 myTempPoint = new Point2();
	
}
