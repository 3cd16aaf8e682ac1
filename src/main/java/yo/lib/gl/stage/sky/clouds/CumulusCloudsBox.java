/*
 * Shows the cumulus clouds as a ClassicCloudField built from the sky's sprite atlas and advanced
 * by the stage ticker. reflectSkyModel maps the current and next weather cloud modes to density
 * and horizon-gap templates, along with a transition phase. doValidate sets the field's position,
 * size, wind-driven speed, light and mist colour, and play state. The play state also goes to an
 * AmelieController, which spawns special clouds in the same field.
 */
package yo.lib.gl.stage.sky.clouds;

import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;
import rs.lib.core.color.ColorTransform;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCloudField;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

public class CumulusCloudsBox extends SkyPartBox {
	public String textureNamePrefix = "cloud";
	public int textureCount = 5;

	
	private ClassicCloudField myField;
	private HashMap<String, CumulusCloudTemplate> myTemplateMap;
	/**
	 * Advances the field by the ticker's delta time on every tick, whether or not content is
	 * playing.
	 */
	private Listener tick = new rs.lib.core.event.Listener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			float delta = mySky.getModel().stageModel.ticker.deltaTime;
			myField.tick(delta);
		}
	};
	
	public float debugAcceleration = 1;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	/**
	 * Runs as a field initializer, after super(sky) has returned and before the constructor body
	 * creates myField. The controller therefore must not touch the field while it is being
	 * constructed.
	 */
	private AmelieController myAmelieController = new AmelieController(this);
	
	public CumulusCloudsBox(Sky sky) {
		super(sky);
		SpriteAtlas atlas = ((ClassicSky)mySky).getAtlas();
		myField = new ClassicCloudField(atlas, textureNamePrefix, textureCount);
		myField.coupleScaleAndZ(1, 4000);
		myField.setZRange(new FloatRange(2000, 4500));
		addChild(myField);
		
		mySky.getModel().stageModel.ticker.tickEvent.add(tick);
	}
	
	@Override
	protected void doDispose() {
		myAmelieController.dispose();
		myAmelieController = null;
		
		mySky.getModel().stageModel.ticker.tickEvent.remove(tick);
		super.doDispose();
	}

	@Override
	protected void setContentVisible(boolean value){
		// Reapplies the weather only on a change to visible, so the field starts from the current
		// cloud modes.
		if (myIsContentVisible != value) {
			super.setContentVisible(value);
			if (value) reflectSkyModel();
		}
	}
	
	@Override
	protected void doSkyChange(DataEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.data;
		if (delta.stageDelta == null) return;
		reflectSkyModel();
		if (delta.stageDelta.all || delta.stageDelta.weather) invalidate();
		else if (delta.stageDelta.light) {
			if (myField.isVisible()) {
				invalidate();
			}
		}
	}
	
	/**
	 * Null, "clear" and "overcast" give density and gap 0. Any other mode must have a template, or
	 * getTemplate throws. For example, "fair" and "partlyCloudy" share the first template value 10
	 * and differ only in the second.
	 */
	private void reflectSkyModel () {
		float fieldDensity;
		float fieldHorizonGap;
		float nextFieldDensity;
		float nextFieldHorizonGap;
		float transitionPhase;
		MomentWeather momentWeather = getStageModel().momentModel.weather;
		WeatherSky sky = momentWeather.sky;
		String cloudsMode = sky.clouds.getValue();
		String cloudsModeNext = sky.cloudsNext.getValue();
		boolean haveClouds = cloudsMode != null && !ObjectUtils.equal(cloudsMode, "clear") && !ObjectUtils.equal(cloudsMode, "overcast");
		if (haveClouds) {
			CumulusCloudTemplate template = getTemplate(cloudsMode);
			fieldDensity = template.density;
			fieldHorizonGap = template.horizonGap;
		} else {
			fieldDensity = 0;
			fieldHorizonGap= 0;
		}
		myField.setHorizonGap(fieldHorizonGap);
		myField.setDensity(fieldDensity);
		haveClouds = cloudsModeNext != null && !ObjectUtils.equal(cloudsModeNext, "clear") && !ObjectUtils.equal(cloudsModeNext, "overcast");
		if (haveClouds) {
			CumulusCloudTemplate template = getTemplate(cloudsModeNext);
			nextFieldDensity = template.density;
			nextFieldHorizonGap = template.horizonGap;
		} else {
			nextFieldDensity = 0;
			nextFieldHorizonGap= 0;
		}
		myField.setNextHorizonGap(nextFieldHorizonGap);
		myField.setNextDensity(nextFieldDensity);
		boolean equal = ObjectUtils.equal(cloudsMode, cloudsModeNext);
		// Equal current and next modes force phase 0, whatever transition phase the sky reports.
		transitionPhase = equal ? 0 : sky.getCloudsTransitionPhase();
		myField.setTransitionPhase (transitionPhase);
		myField.apply();
	}

	@Override
	protected void doContentPlay(boolean value) {
		updatePlay();
	}

	@Override
	protected void doValidate() {
		MomentWeather momentWeather = getStageModel().momentModel.weather;
		myField.setX(getX());
		myField.setY(0);
		myField.setSize(myWidth, myHeight);
		// Speed is wind times 2 times debugAcceleration, divided by AppLog.logScale. For example,
		// wind 3 with both factors at 1 gives 6.
		float wind2d = getStageModel().getWindSpeed2d();
		float acceleration = 2 * debugAcceleration;
		float speed = wind2d * acceleration / AppLog.logScale;
		myField.setSpeed(speed);
		updateLight();
		updatePlay();
	}
	
	/**
	 * Samples the mist cover at mid-height; no mist, or mist with zero alpha, leaves mistColor 0.
	 * invalidateColorTransform makes the field pick up the vector changed in place.
	 */
	private void updateLight() {
		int cloudsLightColor = getStageModel().light.getCloudsLightColor();
		
		float y = myHeight / 2f;
		
		AlphaColor ac = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		int mistColor = 0;
		if (ac != null && ac.alpha != 0) {
			mistColor = ColorUtils.withAlpha(ac.color, ac.alpha);
		}
		ColorTransform.setColorMix(myField.getColorTransformVector(), cloudsLightColor, mistColor);
		myField.invalidateColorTransform();
	}
	
	private void updatePlay() {
		boolean value = myIsContentPlay;
		myField.setPlay(value);
		// The controller is null after doDispose, hence the check.
		if (myAmelieController != null) myAmelieController.setPlay(value);
	}

	public ClassicCloudField getField() {
		return myField;
	}

	public AmelieController getAmelieController() {
		return myAmelieController;
	}

	/**
	 * Builds the map on first use; a key outside the three modes throws a RuntimeException.
	 */
	private CumulusCloudTemplate getTemplate (String key) {
		if (myTemplateMap == null) {
			myTemplateMap = new HashMap<String, CumulusCloudTemplate>();
			myTemplateMap.put("fair", new CumulusCloudTemplate(10, 0.075f));
			myTemplateMap.put("partlyCloudy", new CumulusCloudTemplate(10, 0.75f));
			myTemplateMap.put("mostlyCloudy", new CumulusCloudTemplate(52, 1.5f));
		}
		CumulusCloudTemplate template = myTemplateMap.get(key);
		if (template == null) throw new RuntimeException("clouds template not found, cloudsMode=\"" + key + "\"");
		return template;
	}
	
}
