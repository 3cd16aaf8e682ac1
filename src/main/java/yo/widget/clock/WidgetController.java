/*
 * Builds the clock part of the widget as a SmallClockWidget. It picks a normal or big, regular or
 * bold layout from the size given to updateSize, chooses the background and its colour, fills in
 * time, date, location and weather, and attaches click intents when actions are shown. setSettings
 * must be called before updateSize or buildRemoteViews, because both read settings. Below API 17
 * the clock and date text are formatted here, and a scheduler and ticker are created. From API 17
 * on, only a GMT offset and a date pattern are passed on.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.locale.DateNames;
import rs.lib.locale.LocaleManager;
import rs.lib.event.EventDispatcher;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.widget.PendingIntentProvider;
import yo.widget.WidgetController2;
import yo.widget.WidgetIcons;
import yo.widget.clock.views.SmallClockWidget;
import yo.widget.forecast.cell.CellSettings;
import yo.widget.forecast.cell.ForecastCell;
import yo.widget.forecast.color.ColorAdjuster;

public class WidgetController {
	public ColorAdjuster.ColorState colorScheme;
	public EventDispatcher updateSignal = new EventDispatcher();
	public int backgroundRes = 0;
	private Context context;
	private boolean transparent;
	private Moment moment;
	private int width;
	private int height;
	private int bigHeight;
	private Location location;
	private final MomentModel model;
	private boolean showActions;
	private PendingIntentProvider topLine;
	private PendingIntentProvider bottomLine;
	private boolean legacyApi;
	private ClockUpdateScheduler legacyHelper;
	private ClockTicker clockTicker;
	private CellSettings settings;

	public WidgetController(MomentModel model) {
		this.context = Engine.getInstance().getContext();
		this.model = model;
		this.moment = model.moment;
		this.location = model.location;
		this.legacyApi = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1);
		if (this.legacyApi) {
			this.legacyHelper = new ClockUpdateScheduler();
			this.clockTicker = new ClockTicker();
		}
	}

	public void updateSize(int width, int height, boolean isPortrait) {
		this.width = width;
		this.height = height;
		// bigHeight is the big height in dp when the big layout fits, and 32 otherwise.
		this.bigHeight = (isBigLayout(this.height) ? getBigHeight() : 32);
	}

	/**
	 * Big layout needs API 16+, height at least the big height in dp, and width at least 300 dp,
	 * less a config-button width when settings.showControls is false; setSettings must precede this.
	 */
	private boolean isBigLayout(int height) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return false;
		}

		// Despite its name, isBig holds the height converted to dp, not a flag.
		int isBig = ViewMatrixUtil.pxToDp(this.context, height);
		if (isBig < getBigHeight()) {
			return false;
		}
		// For example, if the touch-width dimension reads 48, a widget with hidden controls needs
		// only 252 dp of width.
		int minWidth = 300;
		if (!this.settings.showControls) {
			minWidth -= ViewMatrixUtil.getDimension(this.context, R.dimen.widget_config_button_touch_width);
		}
		return ViewMatrixUtil.pxToDp(this.context, width) >= minWidth;
	}

	public int getBigHeight() {
		return ViewMatrixUtil.dimenToDp(this.context, R.dimen.small_clock_widget_min_big_height);
	}

	public ForecastCell buildRemoteViews() {
		SmallClockWidget result = new SmallClockWidget();
		int layoutId = R.layout.clock_small_widget_layout;
		if (this.settings.boldFont) {
			layoutId = R.layout.clock_small_widget_layout_bold;
		}
		// The big layout replaces the normal one but keeps its bold variant, so there are four
		// possible layouts.
		if (isBigLayout(this.height)) {
			layoutId = R.layout.clock_small_widget_layout_58;
			if (this.settings.boldFont) {
				layoutId = R.layout.clock_small_widget_layout_58_bold;
			}
		}
		result.setLayoutId(layoutId);

		int square = this.settings.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
		// A non-zero backgroundRes set by the renderer takes priority over the background chosen
		// from the corner setting.
		result.imageResource = (this.backgroundRes > 0 ? this.backgroundRes : square);

		String locationId = this.location.getResolvedId();
		String deviceLocationId = Host.getInstance().getHelper().getLocationId();
		String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
		// This is true only when the widget's location matches the device-reported location and is
		// not the home location. In that case a fixed colour with alpha 0.8 replaces the user's
		// background.
		boolean isOtherLocation = (ObjectUtils.equal(locationId, deviceLocationId)) && (!ObjectUtils.equal(locationId, homeId));
		float alpha = this.settings.backgroundAlpha;
		int color = this.settings.backgroundColor;
		if (isOtherLocation) {
			color = -15630671;
			alpha = 0.8F;
		}
		result.alpha = alpha;
		result.backgroundColor = color;
		// A colour scheme supplied by the renderer overrides both the user colour and the
		// location-based colour.
		if (this.colorScheme != null) {
			result.backgroundColor = this.colorScheme.color;
			result.alpha = this.colorScheme.alpha;
		}

		result.textColor = this.settings.textColor;
		if (this.legacyApi) {
			TimeFormat timeFormat = Engine.getInstance().getTimeFormat();
			long millis = this.moment.getCurrentLocalTime();
			result.setClockText(timeFormat.formatSeconds(millis, false, false));
			String amPmText = timeFormat.formatAmPm(millis);
			result.showAmPm = (!TextUtils.isEmpty(amPmText));
			result.setAmPmText(amPmText);

			long time = this.moment.getCurrentLocalTime();
			// getDayOfWeek is 1-based, hence the -1 to index the two-letter name list. The month
			// value indexes the short month names as returned.
			String dayOfWeek = (String) DateNames.getTwoLetterDayNames().get(TimeUtils.getDayOfWeek(time) - 1);
			String dayText = TimeUtils.getDayOfMonth(time) + "";
			int month = TimeUtils.getMonth(time);
			String months = (String) DateNames.getShortMonthNames().get(month);
			String dateText = TimeUtils2.formatDate(dayOfWeek, months, dayText, LocaleManager.normalizeLocale(LocaleManager.getLocale()));
			result.setDateText(dateText);
		} else {
			result.setTimeZoneId(TimeUtils2.formatGmtOffset(this.moment.getTimeZone() + TimeUtils2.getOffset() / 60.0F));
			String format = buildDateFormat();
			result.setDateFormat(format);
		}
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// A missing LocationInfo is logged and the build returns null, so callers must handle a
		// null result.
		if (info == null) {
			AppLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}
		result.locationName = info.formatTitle();
		MomentWeather weather = this.model.weather;
		String temperatureText = WeatherUtil.formatTemperature(weather, false);
		result.setTemperatureText(temperatureText);
		// The icon shows only for weather that is present and not expired. Its resource id is the
		// icon set's base id plus the picker's index for day or night.
		boolean isShowIcon = (weather.have) && (!weather.isExpired());
		result.setShowWeatherIcon(isShowIcon);
		result.setWeatherIconName(this.settings.iconSet);
		if (isShowIcon) {
			boolean isNight = this.model.isNight();
			int iconId = WidgetIcons.getDefaultIconId(this.settings.iconSet);
			result.iconResId = (pickIconIndex(weather, isNight) + iconId);
		}
		if ((weather.have) && (!weather.isExpired()) && (formatWind(weather) != null)) {
			// the wind text is formatted but not shown
		}
		result.setShowButtons(this.settings.showControls);
		// The refresh control is drawn at 51 of 255, about 20%, while the widget is transparent.
		result.setRefreshAlpha(this.transparent ? 51 : 255);
		// Each PendingIntent takes a fresh request code from the shared
		// WidgetController2.requestCounter, so intents built here do not replace one another.
		if ((!this.transparent) && (isShowActions())) {
			result.setRootClickIntent(WidgetController2.buildUpdatePendingIntent(this.context, this.settings.widgetId, this.location.getId(), 6));
			WidgetController2.requestCounter += 1;
			int requestCode = WidgetController2.requestCounter;
			PendingIntent clockPendingIntent = PendingIntent.getActivity(this.context, requestCode, DeviceInfo.createAlarmsIntent(), 0);
			result.setTimeClickIntent(clockPendingIntent);
			Intent calendarIntent = new Intent("android.intent.action.VIEW");
			calendarIntent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
			// The date click is attached only when that calendar activity resolves on the device.
			if (DeviceInfo.canResolveIntent(this.context, calendarIntent)) {
				WidgetController2.requestCounter += 1;
				requestCode = WidgetController2.requestCounter;
				PendingIntent calendarPendingIntent = PendingIntent.getActivity(this.context, requestCode, calendarIntent, 0);
				result.setDateClickIntent(calendarPendingIntent);
			}
			if (this.topLine != null) {
				result.setConfigurationIntent(this.topLine.getPendingIntent());
			}
			if (this.bottomLine != null) {
				result.setRefreshIntent(this.bottomLine.getPendingIntent());
			}
		}
		return result;
	}

	/**
	 * Returns null when the speed is NaN. Otherwise it builds the speed, adds a gusts range when
	 * gusts differ by more than 0.01, then the unit name, then either "Variable" or the direction
	 * in parentheses. For example, speed 5 with gusts 9 gives "5-9 unit (direction)".
	 */
	protected String formatWind(MomentWeather weather) {
		Wind wind = weather.wind;
		float speedValue = wind.speed.getValue();
		String result;
		if (Float.isNaN(speedValue)) {
			result = null;
		} else {
			result = UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(speedValue), false);
			float gusts = wind.gustsSpeed.getValue();
			if ((!Float.isNaN(gusts)) && (Math.abs(Math.abs(speedValue) - Math.abs(gusts)) > 0.01D)) {
				result = result + "-" + UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(gusts), false);
			}
			result = result + " " + StringUtils.getUnitName(UnitFormatter.getInstance().getUnitSystem().getUnitId("wind_speed"));
			if (wind.direction.variable) {
				result = result + " " + LocaleManager.translate("Variable");
			} else {
				float directionValue = wind.direction.getValue();
				if (!Float.isNaN(directionValue)) {
					result = result + " (" + WeatherUtil.formatWindDirection(directionValue, true, false) + ")";
				}
			}
		}
		return result;
	}

	private int pickIconIndex(MomentWeather weather, boolean isNight) {
		return new WeatherIconPicker().pickForDayTime(weather, isNight);
	}

	private String buildDateFormat() {
		StringBuilder sb = new StringBuilder();
		// Before API 18 a fixed pattern is used. Later versions use the locale's best pattern for
		// weekday, full month and day.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			sb.append("EE dd MMM");
		} else {
			sb.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
		}
		return sb.toString();
	}

	public void setTransparent(boolean v) {
		this.transparent = v;
	}

	public void setTopLine(PendingIntentProvider v) {
		this.topLine = v;
	}

	public void setBottomLine(PendingIntentProvider v) {
		this.bottomLine = v;
	}

	public void setSettings(CellSettings settings) {
		this.settings = settings;
	}

	public void setShowActions(boolean showActions) {
		this.showActions = showActions;
	}

	public boolean isShowActions() {
		return this.showActions;
	}
}
