/*
 * Assembles a SmallInspectorWidgetLayout from a moment model, a location and cell settings.
 * Callers set forecastConfig, backgroundColor, backgroundAlpha and visibility before createLayout,
 * which copies the style fields first and then the weather data. Wind and feels-like text are
 * filled only for weather that is present and unexpired; the temperature text and icon id are
 * always computed. onIntent handles taps and may point the host's location controller at the
 * tapped location instead of opening the activity.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.host.support.LocationMomentController;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.widget.WidgetController2;
import yo.widget.WidgetIcons;
import yo.widget.forecast.cell.CellSettings;
import yo.widget.forecast.cell.ForecastCell;
import yo.widget.forecast.cell.ForecastData;

public class SmallInspectorWidgetBuilder {
	/**
	 * Data
	 */
	public ForecastData forecastSettings;
	/**
	 * This must be set before createLayout, because the icon set, widget id, corner style and text
	 * colour all come from it.
	 */
	public CellSettings forecastConfig;
	public int backgroundColor;
	public float backgroundAlpha;

	/**
	 * The click intent is attached only while this is true, and it starts as false.
	 */
	private boolean visible;
	private final Location location;
	private final MomentModel momentModel;
	public SmallInspectorWidgetBuilder(MomentModel momentModel, Location location) {
		this.location = location;
		this.momentModel = momentModel;
	}

	/**
	 * The context is taken from the Engine when the builder is constructed and is used to build
	 * the update and activity intents.
	 */
	private Context context = Engine.getInstance().getContext();

	public ForecastCell createLayout() {
		SmallInspectorWidgetLayout layout = new SmallInspectorWidgetLayout();
		fillStyle(layout);
		fillData(layout);
		return layout;
	}

	private void fillData(SmallInspectorWidgetLayout layout) {
		MomentWeather weather = momentModel.weather;
		// The icon is shown only for weather that is present and not expired. The icon id below is
		// computed in either case.
		layout.hasWeatherIcon = weather.have && !weather.isExpired();
		layout.iconName = forecastConfig.iconSet;
		boolean night = momentModel.isNight();
		int defaultIconId = WidgetIcons.getDefaultIconId(forecastConfig.iconSet);
		// The picker returns an offset that is added to the base resource id of the configured
		// icon set.
		layout.iconResId = defaultIconId + getIconResource(weather, night);
		if(weather.have && !weather.isExpired()) {
			String s = formatWind(weather);
			if (s != null) {
				layout.windText = LocaleManager.translate("Wind") + " "
						+ s;
			}
		}
		if(weather.have && !weather.isExpired()) {
			String feelsLikeText = WeatherUtil.formatFeelsLike(weather);
			if(feelsLikeText != null) layout.feelsLikeText = feelsLikeText;
		}
		layout.temperatureText = WeatherUtil.formatTemperature(weather, false, true);

		// The update intent carries the widget id, the location id and request code 7. It is built
		// in every case but attached only when the builder is visible; otherwise clickIntent stays
		// null and the root gets no click action.
		PendingIntent p = WidgetController2.buildUpdatePendingIntent(this.context, this.forecastConfig.widgetId, location.getId(), 7);
		if(isVisible()) {
			layout.clickIntent = p;
		}
	}

	private void fillStyle(SmallInspectorWidgetLayout layout) {
		layout.backgroundColor = backgroundColor;
		layout.alpha = backgroundAlpha;
		layout.imageResource = forecastConfig.roundedCorners ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
		layout.textColor = forecastConfig.textColor;
	}

	private int getIconResource(MomentWeather weather, boolean night) {
		WeatherIconPicker picker = new WeatherIconPicker();
		return picker.pickForDayTime(weather, night);
	}

	protected String formatWind(MomentWeather momentWeather) {

		Wind w = momentWeather.wind;

		// Returns null when speed is NaN. Absolute values are formatted, so a negative speed shows
		// as positive. For example, speed 5 and gusts 8 give "5-8 <unit> (<direction>)", while
		// gusts of 5.005 differ by less than 0.01 and are dropped.
		String summary = "";
		float speed = w.speed.getValue();
		if (Float.isNaN(speed)) return null;
		boolean abbreviate = false;
		String s = UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(speed), abbreviate);
		summary += s;

		float gusts = w.gustsSpeed.getValue();
		if (!Float.isNaN(gusts)) {

			double speedDiff = Math.abs(Math.abs(speed) - Math.abs(gusts));
			if (speedDiff > 0.01) {
				summary += "-" + UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(
						gusts), abbreviate);
			}
		}

		String windSpeedUnit = UnitFormatter.getInstance().getUnitSystem().getUnitId("wind_speed");
		windSpeedUnit = StringUtils.getUnitName(windSpeedUnit);
		summary += " " + windSpeedUnit;

		// A variable direction replaces the numeric direction, and a NaN direction adds nothing.
		if (w.direction.variable) {
			summary += " " + LocaleManager.translate("Variable");
		} else {
			float windDirection = w.direction.getValue();
			if (!Float.isNaN(windDirection)) {
				summary += " (" + WeatherUtil.formatWindDirection(windDirection, true, false) + ")";
			}
		}
		return summary;
	}


	public void onLayoutChanged(int width, int height, boolean adaptive) {
	}

	public void onIntent(Intent intent) {
		if(momentModel == null) return;
		Bundle extras = intent.getExtras();
		String newLocationId = extras.getString("locationId");
		if(newLocationId == null) return;
		// The flag is true only when the host is paused and updateLocation pushed a new location
		// or moment, and then no activity opens. In every other case the activity opens for this
		// builder's location, not for newLocationId.
		boolean paused = updateLocation(newLocationId);
		if(!paused) {
			WidgetController2.openActivity(context, location.getId(), null, null);
		}

	}

	protected boolean updateLocation(String newLocationId) {
		Host host = Host.getInstance();
		// While the host is not paused, nothing is updated and false is returned, so onIntent
		// opens the activity.
		if(!host.isPaused()) return false;
		LocationMomentController controller = host.getHelper();
		Moment moment = momentModel.moment;
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String currentLocationId = controller.getLocationId();
		String resolvedId = locationManager.resolveId(currentLocationId);
		// A change is found when the controller's moment differs, or when newLocationId matches
		// neither the controller's id nor that id's resolved form. For example, a controller whose
		// id resolves to the tapped id, with an equal moment, counts as unchanged.
		boolean hasChanged = !controller.getMoment().equals(moment)
				|| !(ObjectUtils.equal(currentLocationId, newLocationId)
				|| ObjectUtils.equal(resolvedId, newLocationId));
		if(hasChanged) {
			controller.update(newLocationId, moment);
		}
		return hasChanged;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
