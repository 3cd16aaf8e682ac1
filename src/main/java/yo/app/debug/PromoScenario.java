/*
 * Runs a scripted promo playback of the live scene. doStart pins the clock to a fixed local 04:00,
 * picks a landscape and the summer season, and feeds bundled current and forecast weather JSON
 * into the location. It then pushes those changes through the location and the host location
 * manager. After that, each tick of the stage ticker calls advance, a small state machine keyed on
 * stage and timed in wall-clock milliseconds from startTimeMs2: it pauses, moves the moment
 * forward in minute steps until local hour 18, pauses again and finishes.
 */
package yo.app.debug;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.defer.ControllerRegistry;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.MomentWeather;

import app.AppController;
import yo.app.moment.MomentHolder;

public class PromoScenario extends Scenario {
	private int stage;
	private long startTimeMs2;

	public PromoScenario(ScenarioRunner app) {
		super(app);
	}

	@Override
	protected void doStart() {
		stage = 0;
		startTimeMs2 = System.currentTimeMillis();
		setTicker(app.getApp().getView().currentView.stage.getModel().ticker);
		MomentHolder holder = app.getApp().getModel();
		Location location = holder.getLocation();
		MomentModel mm = holder.getMoment();
		float timeZone = mm.moment.getTimeZone();

		// Subtracting the location's zone offset, in hours times 3,600,000, turns the local wall
		// time into a UTC instant, so the scene shows 04:00 local in any zone; a +3 zone moves the
		// pinned instant 10,800,000 ms earlier.
		TimeUtils.setFixedNow((long) (TimeUtils.fromYmdHms(2017, 4, 15, 4, 0, 0) - location.getInfo().getTimeZone() * 3600000f));

		loadScene("com.yowindow.village", SeasonMap.SEASON_SUMMER);
		mm.moment.goLive();

		long now = TimeUtils.getNow();
		JSONObject json = app.loadJson("currentForPromo");
		// now is read after setFixedNow, so the current JSON is adjusted against the pinned time,
		// not the real one; the forecast below is adjusted by zone instead.
		DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
		location.weather.current.setDebugJson(json);

		json = app.loadJson("forecastForPromo");
		DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
		location.weather.forecast.setDebugJson(json);

		// debugEnabled is a static flag set to true in Scenario, so this rename to the first city
		// of the runner's locale config, like the body of loadScene, runs only when the flag is
		// cleared.
		if (!debugEnabled) {
			location.getInfo().setName(this.app.config.getCity(0));
		}
		// Setting the delta's all flag before apply marks the whole location as changed, so the
		// debug weather set above goes out with the same apply.
		location.requestDelta().all = true;
		location.apply();

		// The host location manager is invalidated and applied after the location itself, the same
		// pair of calls ScenarioRunner makes after applying its locale.
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		locationManager.invalidate();
		locationManager.apply();
	}

	@Override
	protected void doFinish() {
	}

	// Each frame of the stage clock (set as this script's ticker in doStart) advances the
	// scenario.
	@Override
	protected void doTick(float deltaTime) {
		advance(deltaTime);
	}

	// Stages: 0 start, 1 pause, 2 run the clock until evening, 3 final pause, 4-5 snow burst
	private void advance(float timeScaleFactor) {
		AppController host = app.getApp();
		// Every wait below is measured from startTimeMs2, which is reset whenever a stage starts,
		// and scaled by AppLog.logScale; with a scale of 1, stage 1 waits 1500 ms and stage 3
		// waits 2000 ms.
		long delta2 = System.currentTimeMillis() - startTimeMs2;
		MomentModel mm = host.getModel().getMoment();
		Moment moment = mm.moment;
		// Stage 0 moves to stage 1 without resetting startTimeMs2, so the first pause counts from
		// doStart.
		if (stage == 0) {
			stage = 1;
		} else if (stage == 4) {
			if (delta2 < AppLog.logScale * 1500.0) return;
			MomentWeather weather = new MomentWeather();
			weather.sky.clouds.setValue("mostlyCloudy");

			weather.sky.precipitation.mode = "snow";
			weather.sky.precipitation.error = null;
			weather.sky.precipitation.intensity = "regular";

			MomentWeatherController c = app.getApp().getModel().getMoment().weatherController;
			c.setDebugWeather(weather);
			c.apply();
			stage = 5;
			startTimeMs2 = System.currentTimeMillis();
		} else if (stage == 5) {
			if (delta2 < 500.0 * AppLog.logScale) return;

			MomentWeatherController c = app.getApp().getModel().getMoment().weatherController;
			c.setDebugWeather(null);
			c.apply();
			stage = 1;
			startTimeMs2 = System.currentTimeMillis();
		} else if (stage == 1) {
			if (delta2 < AppLog.logScale * 1500.0) return;
			stage = 2;
			startTimeMs2 = System.currentTimeMillis();
		} else if (stage == 2) {
			// timeScaleFactor is the tick's deltaTime, and the minute step is truncated to a long:
			// a deltaTime of 16 with logScale 1 gives 5*16/1000*60 = 4.8, so 4 minutes are added,
			// and a step under one minute adds nothing.
			float speed = 5f * timeScaleFactor;
			long delta = (long) (speed / 1000f * 60f / AppLog.logScale);
			long localTime = delta * 60000L + moment.computeLocalTime();
			moment.setLocalTime(localTime);
			// After the local time moves, the moment is notified and the whole moment model is
			// invalidated and applied, so the scene follows the new time on each tick.
			moment.notifyChanged();
			mm.invalidateAll();
			mm.apply();
			int hours = TimeUtils.getHour(localTime);
			// Reaching hour 18 stops the clock, and resetting startTimeMs2 starts the timer for
			// stage 3's closing pause.
			if (hours >= 18) {
				stage = 3;
				startTimeMs2 = System.currentTimeMillis();
			}
		} else if (stage == 3) {
			if (delta2 < 2000 * AppLog.logScale) return;

			// After finish, the current view is invalidated and a pass is scheduled on the current
			// controller's deferrer.
			finish();
			host.getView().currentView.invalidate();
			ControllerRegistry.instance.currentController().getDeferrer().schedule();
		} else {
			finish();
			host.getView().currentView.invalidate();
			ControllerRegistry.instance.currentController().getDeferrer().schedule();
		}
	}
}
