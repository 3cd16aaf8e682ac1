/*
 * Holds the state of a small clock widget and turns it into one RemoteViews per update. Callers
 * fill the setters and public fields, then buildViews applies the background, clock, am/pm, date,
 * time zone, location, wind, temperature, weather icon, buttons and click intents in a single
 * pass. The clock, am/pm and date views receive TextClock method names (setFormat24Hour,
 * setFormat12Hour, setTimeZone) through RemoteViews reflection, so the layout must hold views that
 * accept those calls. Colours are forced opaque, while the background's transparency comes from
 * the inherited alpha.
 */
package yo.widget.clock.views;

import android.app.PendingIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.R;
import yo.widget.WidgetIcons;
import yo.widget.forecast.cell.ForecastCell;
import yo.widget.remote.RemoteViewsHelper;

public class SmallClockWidget extends ForecastCell {
	private String clockText;
	private String amPmText;
	private String dateText;
	private String dateFormat;
	private String timeZoneId;
	private String temperatureText;
	private boolean showWeatherIcon;
	private String weatherIconName;
	private PendingIntent rootClickIntent;
	private PendingIntent timeClickIntent;
	private PendingIntent dateClickIntent;
	private PendingIntent configurationIntent;
	private PendingIntent refreshIntent;
	private boolean showButtons;
	private int refreshAlpha;
	/**
	 * The constructor sets the string fields to empty so that setVisibleText hides their views
	 * unless a caller fills them.
	 */
	public boolean showAmPm;
	public String timeZoneName;
	public String locationName;
	public String windText;
	public String extraText;
	public String timeLabel;
	public int iconResId;

	public SmallClockWidget() {
		setLayoutId(R.layout.clock_small_widget_layout);
		timeLabel = "";
		timeZoneName = "";
		locationName = "";
		extraText = "";
		windText = "";
	}

	@Override
	public RemoteViews buildViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		views.setImageViewResource(R.id.widget_background, imageResource);
		// alpha is a fraction scaled to 0-255, e.g. 0.4 gives 102.
		RemoteViewsHelper.setImageAlpha(views, R.id.widget_background, (int) (alpha * 255));
		RemoteViewsHelper.setColorFilter(views, R.id.widget_background, 0xFF000000 | backgroundColor);
		setTextAndColor(views, R.id.clock, clockText);
		// GONE rather than INVISIBLE frees the am/pm space when the device uses 24-hour time.
		views.setViewVisibility(R.id.ampm, showAmPm ? View.VISIBLE : View.GONE);
		setTextAndColor(views, R.id.ampm, amPmText);
		setTextAndColor(views, R.id.date, dateText);
		// The same pattern is set for both 12- and 24-hour modes so the date looks the same
		// whatever the device setting.
		if(!TextUtils.isEmpty(dateFormat)) {
			views.setCharSequence(R.id.date, "setFormat24Hour", dateFormat);
			views.setCharSequence(R.id.date, "setFormat12Hour", dateFormat);
		}
		// One zone id is set on all three views so they stay in step; when it is empty, the views
		// keep their default zone.
		if(!TextUtils.isEmpty(timeZoneId)) {
			views.setString(R.id.date, "setTimeZone", timeZoneId);
			views.setString(R.id.ampm, "setTimeZone", timeZoneId);
			views.setString(R.id.clock, "setTimeZone", timeZoneId);
		}
		setVisibleText(views, R.id.location_name, locationName);
		setVisibleText(views, R.id.wind, windText);
		setTextAndColor(views, R.id.temperature, temperatureText);
		// INVISIBLE keeps the icon's space so neighbouring views do not move when the icon is
		// hidden.
		views.setViewVisibility(R.id.weather_icon, showWeatherIcon ? View.VISIBLE : View.INVISIBLE);
		if(showWeatherIcon) WidgetIcons.applyIconStyle(views, R.id.weather_icon, weatherIconName, iconResId);
		views.setViewVisibility(R.id.buttons_container, showButtons ? View.VISIBLE : View.GONE);
		RemoteViewsHelper.setColorFilter(views, R.id.iv_configuration, textColor);
		RemoteViewsHelper.setColorFilter(views, R.id.iv_refresh, textColor);
		// refreshAlpha is passed unscaled, so it is already on the 0-255 scale.
		RemoteViewsHelper.setImageAlpha(views, R.id.iv_refresh, refreshAlpha);
		views.setOnClickPendingIntent(R.id.root, rootClickIntent);
		// The time and date intents are optional; when null, no handler is set on those views.
		if(timeClickIntent != null) views.setOnClickPendingIntent(R.id.time, timeClickIntent);
		if(dateClickIntent != null) views.setOnClickPendingIntent(R.id.date, dateClickIntent);
		views.setOnClickPendingIntent(R.id.btn_configuration, configurationIntent);
		views.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent);
		return views;
	}

	/**
	 * Null text keeps whatever the view already shows, but the colour is always applied at full
	 * opacity.
	 */
	private void setTextAndColor(RemoteViews views, int id, String text) {
		if(text != null) views.setTextViewText(id, text);
		views.setTextColor(id, 0xFF000000 | textColor);
	}

	/**
	 * Null or empty text hides the view with GONE and skips setting text and colour.
	 */
	private void setVisibleText(RemoteViews views, int id, String text) {
		boolean visible = !TextUtils.isEmpty(text);
		views.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
		if(visible) setTextAndColor(views, id, text);
	}

	public void setClockText(String clockText) {
		this.clockText = clockText;
	}

	public void setAmPmText(String amPmText) {
		this.amPmText = amPmText;
	}

	public void setDateText(String dateText) {
		this.dateText = dateText;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public void setTemperatureText(String temperatureText) {
		this.temperatureText = temperatureText;
	}

	public void setShowWeatherIcon(boolean showWeatherIcon) {
		this.showWeatherIcon = showWeatherIcon;
	}

	public void setWeatherIconName(String weatherIconName) {
		this.weatherIconName = weatherIconName;
	}

	public void setRootClickIntent(PendingIntent rootClickIntent) {
		this.rootClickIntent = rootClickIntent;
	}

	public void setTimeClickIntent(PendingIntent timeClickIntent) {
		this.timeClickIntent = timeClickIntent;
	}

	public void setDateClickIntent(PendingIntent dateClickIntent) {
		this.dateClickIntent = dateClickIntent;
	}

	public void setConfigurationIntent(PendingIntent configurationIntent) {
		this.configurationIntent = configurationIntent;
	}

	public void setRefreshIntent(PendingIntent refreshIntent) {
		this.refreshIntent = refreshIntent;
	}

	public void setShowButtons(boolean showButtons) {
		this.showButtons = showButtons;
	}

	public void setRefreshAlpha(int refreshAlpha) {
		this.refreshAlpha = refreshAlpha;
	}
}
