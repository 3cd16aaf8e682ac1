/*
 * Decides whether a rainbow should appear and fades it in and out. Sky and visibility changes
 * refresh a cached "rain between sunrise and sunset" flag and invalidate the box. Validation then
 * requires an observed sun, visible content and `haveFun()`. It also requires weather with a
 * temperature from 5 to 25 and that cached rain flag. It rolls a dice seeded by local hour and
 * location. It creates the `ShadowEffect` lazily. `setTargetVisibility` subscribes `onFadeTick` to
 * the stage ticker, which ramps the fade alpha until it reaches its target and then unsubscribes
 * itself. `updateRainbow` multiplies the fade alpha by the model, sun elevation, overcast and
 * distance factors.
 */
package yo.lib.gl.stage.sky.rainbow;

import java.util.List;
import java.util.Random;

import rs.lib.astro.RiseSetTime;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.effect.ShadowEffect;
import rs.lib.texture.Texture;
import rs.lib.event.DataEvent;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.FloatFormatter;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

public class RainbowBox extends SkyPartBox {
	/**
	 * At 0.001 per ms, a full fade from 0 to 1 takes 1000 ms of ticker time.
	 */
	private static final float FADE_ALPHA_SPEED_PER_MS = 0.001f;
	private ShadowEffect myRainbow;
	/**
	 * Runs on each ticker tick while a fade is in progress and moves `myFadeAlpha` toward the
	 * target by speed times `deltaTime` (a 16 ms tick changes it by 0.016). It reads
	 * `myTargetVisibility` on every tick, so a reversed target simply turns the fade around.
	 */
	private Listener<Event> onFadeTick = new Listener<Event>() {
		public void onEvent (Event e) {
			long dt = getStageModel().ticker.deltaTime;
			boolean isReady = false;
			if (myTargetVisibility) {
				myFadeAlpha += FADE_ALPHA_SPEED_PER_MS * dt;
				if (myFadeAlpha > 1) {
					isReady = true;
					myFadeAlpha = 1;
				}
			}
			else {
				myFadeAlpha -= FADE_ALPHA_SPEED_PER_MS * dt;
				if (myFadeAlpha < 0) {
					myFadeAlpha = 0;
					isReady = true;
					// The effect is hidden only once alpha reaches 0, so the fade-out is drawn to
					// its end.
					myRainbow.setVisible(false);
				}
			}
			updateRainbow();
			if (isReady) {
				myIsFading = false;
				// Clearing `myIsFading` together with the removal lets `setTargetVisibility`
				// subscribe again for the next fade.
				getStageModel().ticker.tickEvent.remove(onFadeTick);
			}
		}
	};
	/**
	 * Vertical offset below the box bottom, set by `randomiseRainbow` and reapplied on every
	 * `updateRainbow`.
	 */
	private float myModelY = 0f;
	private float myModelAlpha = 1f;
	/**
	 * Day start of the last randomisation; 0 means the rainbow was never shaped.
	 */
	private long myRandomiseDate = 0L;
	/**
	 * Cached because `doValidate` reads it on every validation, while it is recomputed only on
	 * content becoming visible or on weather or full changes.
	 */
	boolean myHaveRainBetweenSunriseAndSunset = false;
	private boolean myTargetVisibility = false;
	private float myFadeAlpha = 0f;
	private boolean myIsFading = false;
	private Random myRandomGenerator = new Random();

	public RainbowBox (Sky sky) {
		super(sky);
	}
	
	/**
	 * A fade still subscribed to the ticker would keep calling into the disposed box, so it is
	 * removed here first.
	 */
	protected void doDispose () {
		if (myIsFading) {
			myIsFading = false;
			getStageModel().ticker.tickEvent.remove(onFadeTick);
		}
		super.doDispose();
	}

	protected void doContentVisible (boolean value) {
		if (value) {
			updateHaveRainBetweenSunriseAndSunset();
			invalidate();
		}
	}

	protected void doSkyChange(DataEvent e) {
		SkyModelDelta d = (SkyModelDelta)e.data;
		if (d.all || d.stageDelta != null || d.size) {
			// Size-only changes just invalidate; the forecast scan runs only for full or weather
			// deltas.
			if (d.all || (d.stageDelta != null && (d.stageDelta.all || d.stageDelta.weather))) {
				updateHaveRainBetweenSunriseAndSunset();
			}
			invalidate();
		}
	}

	protected void doValidate () {
		boolean needUpdate = false;
		boolean needRainbow = false;
		SkyModel model = getSkyModel();
		Moment moment = getStageModel().moment;
		long date = moment.getDayStart();
		needUpdate = model.isSunObserved() && isContentVisible() && getStageModel().haveFun();
		if (!needUpdate) {
			// When gated off, the rainbow hides at once without a fade, and the target is reset so
			// a later show starts a fresh fade-in.
			if (myRainbow != null) {
				myRainbow.setVisible(false);
				myTargetVisibility = false;
			}
			return;
		}
		// The seed depends on the local hour and the location, so the decision stays stable within an hour
		long time = getStageModel().momentModel.moment.computeLocalTime();
		// For example, local time 7,200,000 ms gives hour 2, to which the location's long is
		// added.
		long seed = time / 3600000L;
		String locationId = getStageModel().getLocation().getResolvedId();
		long locationIdInt = LocationUtil.getLong(locationId);
		if (TimeUtils.isZero(locationIdInt)) {
			throw new IllegalStateException("Unexpected locationId, not a long, id=" + locationId);
		}
		seed += locationIdInt;
		myRandomGenerator.setSeed(seed * 1111151);
		// Below 0.1 for roughly one in ten hour-and-location seeds.
		float rainbowDice = myRandomGenerator.nextFloat();
		MomentWeather w = getStageModel().getWeather();
		boolean have = w.have;
		float temperature = w.temperature.value;
		if (have && temperature >= 5 && temperature <= 25 && myHaveRainBetweenSunriseAndSunset && rainbowDice < 0.1f) {
			needRainbow = true;
		}
		// Created at most once, on the first validation that needs a rainbow.
		if (needRainbow && myRainbow == null) {
			name = "RainbowBox";
			Texture t = mySky.getYoStage().getTextureController().rainbowTextureTask.getTexture();
			myRainbow = new ShadowEffect(t);
			addChild(myRainbow);
		}
		if (myRainbow != null) {
			setTargetVisibility(needRainbow);
			// A hidden rainbow is not reshaped. `setTargetVisibility(true)` has already made it
			// visible when a rainbow is wanted.
			if (!myRainbow.isVisible()) return;
			// Reshape on first show, or when the moment is live and the day has changed; a
			// non-live moment keeps its shape.
			needUpdate = TimeUtils.isZero(myRandomiseDate) || (moment.isLive() && myRandomiseDate != date);
			if (needUpdate) {
				myRandomiseDate = date;
				randomiseRainbow(myRainbow);
			}
			updateRainbow();
		}
	}

	private void updateHaveRainBetweenSunriseAndSunset() {
		myHaveRainBetweenSunriseAndSunset = haveRainBetweenSunriseAndSunset();
	}

	/**
	 * Picks an arc width `w` in [350, 550), a centre offset of up to ±0.6 of the stage width, and
	 * arc end angles from `acos((w - h) / w)`. The arc centre is placed `w - h` below the box
	 * bottom. For `w = 400`: the ratio is 0.5048, `acos` is 1.0417, `k` is 0.529, and the angles
	 * run from -π+0.529 to -0.529, with `myModelY` 201.9.
	 */
	private void randomiseRainbow (ShadowEffect rainbow) {
		float h1 = (float)(Math.random() * 800 + 200);
		float xr = (float)(150 + Math.random() * 160);
		float xc = (float)(0.5 - Math.random());
		float eccentricity = 0.25f;
		eccentricity -= (float)(0.1 * Math.random());
		float w = (float)(350 + Math.random() * 200);
		float hh = (float)(Math.random() * 0.6);
		float deltaX = Math.random() < 0.5 ? -hh : hh;
		float stageWidth = getWidth();
		// With stage width 1000 and `deltaX` -0.3, `x` is 200.
		float x = stageWidth / 2 + deltaX * stageWidth;
		float h = 198.0829f;
		rainbow.setShadowWidth(w);
		float k = (float)(Math.PI / 2 - (float)Math.acos((w - h) / w));
		rainbow.setAngles(-(float)Math.PI + k, -k);
		rainbow.setShadowHeight(120);
		rainbow.setX(x);
		myModelY = 0;
		myModelY += w - h;
		myModelAlpha = 0.2333855f;
		updateRainbow();
	}

	private void updateRainbow () {
		myRainbow.setY(getHeight() + myModelY);
		double sunElevation = getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		float normalSky = 1 - getStageModel().getWeather().sky.getOvercastTransitionPhase();
		float farAway = 1 - getStageModel().air.distanceAirAlpha(1500);
		// Maps sun elevation from the 5..10 range onto 0..1, so an elevation of 7.5 gives 0.5.
		float t = FloatFormatter.mapRange((float)sunElevation, 5, 10, 0, 1);
		float a = myFadeAlpha * myModelAlpha * t * normalSky * farAway;
		myRainbow.setAlpha(a);		
	}

	/**
	 * Going visible shows the effect immediately, while going invisible leaves it shown until
	 * `onFadeTick` reaches zero. A fade already running is not subscribed twice.
	 */
	private void setTargetVisibility (boolean targetVisibility) {
		if (myTargetVisibility == targetVisibility) return;
		myTargetVisibility = targetVisibility;
		
		if (targetVisibility) {
			myRainbow.setVisible(true);
		}
		
		if (!myIsFading) {
			myIsFading = true;
			getStageModel().ticker.tickEvent.add(onFadeTick);
			updateRainbow();
		}
	}

	/**
	 * First checks current weather, if the moment is the cached local day. Otherwise it converts
	 * sunrise and sunset (hour offsets from day start) to GMT with the moment's time zone and
	 * scans forecast intervals from the sunrise index to the sunset index inclusive. It stops at
	 * the first precipitation. A sunrise index of -1 becomes 0.
	 */
	private boolean haveRainBetweenSunriseAndSunset () {
		boolean have = false;
		LocationWeather w = getStageModel().getLocation().weather;
		CurrentWeather current = w.current;
		if (getStageModel().moment.isLocalDayCached() && current.have() && current.weather.sky.precipitation.isPrecipitation()) {
			have = true;
			return have;
		}
		ForecastWeather f = w.forecast;
		if (w.forecast.have()) {
			RiseSetTime t = getStageModel().momentModel.day.getSunRiseSetTime();
			double rise = t.getSunrise();
			double set = t.getSunset();
			Moment moment = getStageModel().moment;
			float tzo = moment.getTimeZone();
			long riseTime = TimeUtils.dayStartAtOffset(moment.getDayStart(), (float)rise);
			long setTime = TimeUtils.dayStartAtOffset(moment.getDayStart(), (float)set);
			long gmtRiseTime = TimeUtils.localToGmt(riseTime, tzo);
			long gmtSetTime = TimeUtils.localToGmt(setTime, tzo);
			List<WeatherInterval> intervals = f.getForecastIntervals();
			int i0 = f.findForecastPointIndexForGmt(gmtRiseTime);
			int i1 = f.findForecastPointIndexForGmt(gmtSetTime);
			if (i0 == -1) i0 = 0;
			for (int i = i0; i < i1 + 1; i++) {
				WeatherInterval interval = intervals.get(i);
				have = interval.getWeather().sky.precipitation.isPrecipitation();
				if (have) break;
			}
			return have;
		}
		return have;		
	}
	
	public void test () {
		randomiseRainbow(myRainbow);
	}
}
