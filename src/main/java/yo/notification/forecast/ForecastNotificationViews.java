/*
 * Builds the RemoteViews for a forecast notification: a row of per-day cells, an optional footer
 * cell and an optional time bar. createNotificationViews calls getRemoteViews, which inflates the
 * main layout, clears forecast_row1 and appends one cell per day through addDayCell, then the
 * footer; after that updateTimeBar fills timeBar_row. Each cell gets its text and weather from
 * setTodayHeader or fillDayCell, then its background, click intent and shadows. dayViews holds the
 * cells only while the row is built, so updateNeighborShadows can edit the neighbours of the
 * selected day. The setters take effect only on the next build.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitFormatter;

import app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;
import yo.widget.WidgetIcons;
import yo.widget.forecast.DayIconProvider;
import yo.widget.forecast.ForecastDecorator;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.remote.RemoteViewsHelper;

public class ForecastNotificationViews {
	public static int LIGHT_COLOR = 0xF7665E;
	public static int DARK_COLOR = 0xFDC5C1;
	/**
	 * Index of the highlighted cell; -1 matches no cell. It only counts when settings.showTimeBar
	 * is set.
	 */
	private int selectedDay = -1;
	/**
	 * Zero or negative makes getDayCount use defaultDayCount; any positive value selects
	 * settings.maxDays.
	 */
	private int dayLimit = -1;
	private int defaultDayCount = 5;
	private boolean hideTemperature = false;
	private boolean clickable = true;
	/**
	 * Layout resource id of the footer cell; zero means no footer (see hasFooter).
	 */
	private int footerLayout;
	private ForecastDecorator footer;
    /**
     * When true, cell colours come from the weather (setCellBackgroundColor) instead of from
     * settings (setCellBackground).
     */
    private boolean hasCustomBackground;
    private Moment moment;
    private Location location;
    private ForecastViewSettings settings;
    private ForecastTimeBar timeBar;
    private DayIconProvider clickIntents;
    private final Context context;
    /**
     * Cells of the current build in index order, so dayViews.get(i) is cell i; emptied at the end
     * of getRemoteViews.
     */
    private List<RemoteViews> dayViews;
    /**
     * Number of cells built, used to recognise the last cell when placing neighbour shadows.
     */
    private int renderedDayCount;
    /**
     * Set before any cell is added because setCellBackground reads it to round the last cell's
     * corner.
     */
    private int dayCount;
    /**
     * Compared in fillDayCell with settings.timeThreshold converted to pixels to choose the larger
     * text sizes.
     */
    private int startDay;

    public ForecastNotificationViews(Context context, Location location, Moment moment, ForecastViewSettings settings, DayIconProvider clickIntents, PendingIntentFactory pendingIntentFactory) {
        this.context = context;
        this.location = location;
        this.moment = moment;
        this.settings = settings;
        this.clickIntents = clickIntents;
        // Built once with the same moment, location and settings; it is filled on each
        // updateTimeBar call.
        timeBar = new ForecastTimeBar(context, moment, location, this.settings, pendingIntentFactory);
    }

	/**
	 * The full notification content; getRemoteViews alone leaves the time bar row unfilled.
	 */
	public RemoteViews createNotificationViews() {
        RemoteViews v = getRemoteViews();
		updateTimeBar(v);
        return v;
	}
	
	public RemoteViews getRemoteViews() {
		long t = System.currentTimeMillis();
        RemoteViews mainView = new RemoteViews(context.getPackageName(), settings.mainLayout);
		// The row is cleared first so the cells and footer added below are its only children.
		mainView.removeAllViews(R.id.forecast_row1);
		dayCount = getDayCount();
		dayViews = new ArrayList<RemoteViews>(dayCount);
        renderedDayCount = 0;
		for (int i=0;i < dayCount;i++) {
            addDayCell(mainView, i);
		}
		renderedDayCount = dayViews.size();
		// Shadows go on the neighbours of the selected cell, so every cell must be in dayViews
		// before this runs.
		if (settings.showShadows) {
            updateNeighborShadows();
		}
		
		if (AppLog.muteLogs) AppLog.logFormatted("ForecastView", "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - t);
		// Cleared after the shadows are applied so the built cells are not held between builds.
		dayViews.clear();
		// Added after the loop so the footer is the last child of the row.
		if (hasFooter()) {
            addFooter(mainView);
		}

		if (AppLog.muteLogs) AppLog.logFormatted("ForecastView", "getRemoteViews: finished in %d ms", System.currentTimeMillis() - t);
        return mainView;
	}

	public boolean hasFooter() {
		return footerLayout != 0;
	}
	
	/**
	 * Hides the row when the time bar is off and empties it before timeBar.update adds children;
	 * hideTemperature is passed on as the limited flag.
	 */
	private void updateTimeBar(RemoteViews views) {
        boolean show = settings.showTimeBar;
        views.setViewVisibility(R.id.timeBar_row, show ? View.VISIBLE : View.GONE);
        views.removeAllViews(R.id.timeBar_row);
        if (show) {
            timeBar.setLimited(hideTemperature);
            timeBar.update(views);
        }
    }

    /**
     * Example: dayLimit -1 gives defaultDayCount (5 by default); dayLimit 3 gives
     * settings.maxDays, not 3.
     */
    private int getDayCount() {
        return dayLimit <= 0 ? defaultDayCount : settings.maxDays;

    }

    /**
     * Adds side and top-corner shadows facing the selected cell: the first cell shadows only its
     * right neighbour, the last only its left one, any other both. With 5 cells and selectedDay 2,
     * cell 1 gets right shadows and cell 3 left shadows; with selectedDay -1 and at least one cell
     * no branch applies.
     */
    private void updateNeighborShadows() {
        if (selectedDay == 0) {
            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay + 1), R.id.left_shadow, R.drawable.day_cell_left_shadow);
            dayViews.get(selectedDay + 1).setViewVisibility(R.id.top_left_shadow, View.VISIBLE);
            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay + 1), R.id.top_left_shadow, R.drawable.day_cell_top_left_shadow);
        }
        else if (selectedDay == renderedDayCount - 1) {
            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay - 1), R.id.right_shadow, R.drawable.day_cell_right_shadow);
            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay - 1), R.id.top_right_shadow, R.drawable.day_cell_top_right_shadow);
            dayViews.get(selectedDay - 1).setViewVisibility(R.id.top_right_shadow, View.VISIBLE);
        }
        else if (selectedDay > 0) {
            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay - 1), R.id.right_shadow, R.drawable.day_cell_right_shadow);
            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay + 1), R.id.left_shadow, R.drawable.day_cell_left_shadow);
            dayViews.get(selectedDay + 1).setViewVisibility(R.id.top_left_shadow, View.VISIBLE);
            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay + 1), R.id.top_left_shadow, R.drawable.day_cell_top_left_shadow);

            RemoteViewsHelper.setImageResource(dayViews.get(selectedDay - 1), R.id.top_right_shadow, R.drawable.day_cell_top_right_shadow);
            dayViews.get(selectedDay - 1).setViewVisibility(R.id.top_right_shadow, View.VISIBLE);
        }
    }

	/**
	 * Index -1 tells setCellBackground this is the footer, which gets the right-top rounded
	 * drawable when rounded corners are on; the decorator fills its content only if one is set.
	 */
	private void addFooter(RemoteViews appWidget) {
        RemoteViews footerView = new RemoteViews(context.getPackageName(), footerLayout);

        setCellBackground(
				footerView,
                R.id.day,
                -1,
                false);

		if (footer != null) {
            footer.updateRemoteViews(footerView);
		}
        appWidget.addView(R.id.forecast_row1, footerView);
	}

    private void addDayCell(RemoteViews appWidget, int dayIndex) {
		Location location = this.location;
		String locationId = location.getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// Start of the current day; later cells get their dates from it.
		long locationMoment = moment.getCachedDayStart();

		long day = TimeUtils.getLocalTimeNow();
		// A cell is only selected while the time bar is shown.
		boolean selected = settings.showTimeBar && dayIndex == selectedDay;
        boolean isToday = dayIndex == 0;
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), isToday ? settings.todayLayout : settings.dayLayout);
		
		if (isToday) {
			// Without the time bar the today cell shows current weather at the location's time;
			// with it, it shows only the header text.
			if (!settings.showTimeBar) fillDayCell(remoteViews, info, dayIndex, info.getTime(), true);
			else setTodayHeader(remoteViews, info);
		}
		else {
			// 15:00 local on the cell's day, e.g. dayIndex 2 gives day start + 15 h + 48 h. This
			// value also feeds the click intent and the weather colour.
			day = TimeUtils.floorToDay(locationMoment) + 15 * 3600 * 1000 + dayIndex * 24L * 3600 * 1000;
			fillDayCell(remoteViews, info, dayIndex, day, false);
		}

		PendingIntent intent;
        // Today passes 0 as its time, other days the computed 15:00 value; the flag is true when
        // the cell is selected or there is no time bar.
        if (isToday) intent = clickIntents.createPendingIntent(dayIndex, selected || !settings.showTimeBar, info, 0);
		else intent = clickIntents.createPendingIntent(dayIndex, selected || !settings.showTimeBar, info, day);

        if (hasCustomBackground) {
            setCellBackgroundColor(remoteViews, dayIndex, selected, isToday, location, day);
			if (clickable) remoteViews.setOnClickPendingIntent(R.id.day_container, intent);
		}
		else{
            setCellBackground(
					remoteViews,
                    R.id.day,
					dayIndex,
					selected);
			if (clickable) remoteViews.setOnClickPendingIntent(R.id.day_container, intent);
		}
		
		// Top corner shadows start hidden here; updateNeighborShadows turns them on for the
		// selected cell's neighbours afterwards.
		if (settings.showShadows) {
			remoteViews.setViewVisibility(R.id.top_shadow_container, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.top_left_shadow, View.GONE);
			remoteViews.setViewVisibility(R.id.top_right_shadow, View.GONE);
			remoteViews.setViewVisibility(R.id.top_shadow, selected ? View.VISIBLE : View.INVISIBLE);
			if (selected) {
				RemoteViewsHelper.setImageResource(remoteViews, R.id.top_shadow, R.drawable.day_cell_bottom_shadow);
			}
			if (!selected) {
				RemoteViewsHelper.setImageResource(remoteViews, R.id.bottom_shadow, R.drawable.day_cell_bottom_shadow);
			}
		}
		else{
			remoteViews.setViewVisibility(R.id.top_shadow, View.GONE);
		}
		
		// Applied after the background steps so the selected cell shows todayColor.
		if (selected) RemoteViewsHelper.setBackgroundColor(remoteViews, R.id.day, settings.todayColor);
		// Plain colour on cell_root only when no image background is used.
		if (settings.cellBackgroundColor != null && !settings.useImageBackground) RemoteViewsHelper.setBackgroundColor(remoteViews, R.id.cell_root, settings.cellBackgroundColor);
		appWidget.addView(R.id.forecast_row1, remoteViews);
		dayViews.add(remoteViews);
	}

	public void setHideTemperature(boolean value) {
		hideTemperature = value;
	}
	
	/**
	 * Header for the today cell while the time bar is shown: translated "Today", the location
	 * title, and the day's date when showTodayDate is set.
	 */
	private void setTodayHeader(RemoteViews remoteViews, LocationInfo info) {
		remoteViews.setTextViewText(R.id.today_name, LocaleManager.translate("Today"));
		remoteViews.setViewVisibility(R.id.today_name, View.VISIBLE);
		remoteViews.setTextViewText(R.id.location_name, info.formatTitle());
		remoteViews.setViewVisibility(R.id.location_name, settings.showLocationName ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.today_date, settings.showTodayDate ? View.VISIBLE : View.GONE);
		if (settings.showTodayDate) {
			long date = moment.getCachedDayStart();
			remoteViews.setTextViewText(R.id.today_date, TimeUtils.formatDayName(date, LocaleManager.normalizeLocale(LocaleManager.getLocale())));
			setDateTextColor(remoteViews, R.id.today_date, date);
		}

		if (settings.textColor != null) {
			remoteViews.setTextColor(R.id.location_name, settings.textColor);
			remoteViews.setTextColor(R.id.today_name, settings.textColor);
		}
	}
	
	/**
	 * Always asked for the day variant, since fillDayCell passes false.
	 */
	private int getWeatherIcon(MomentWeather w, boolean isNight) {
		return new WeatherIconPicker().pickForDayTime(w, isNight);
	}

	/**
	 * Returns "?" when the weather is expired or the number has an error; otherwise formats it and
	 * appends ° when the unit system has no degree sign of its own.
	 */
	private String formatTemperature(YoNumber yoNumber, boolean isExpired) {
		float t = yoNumber.getValue();
		if (yoNumber == null || isExpired || yoNumber.error != null) return "?";
		String s = UnitFormatter.getInstance().formatValue("temperature", t, false);
		if (!UnitFormatter.getInstance().getUnitSystem().hasDegreeSign()) s += "°";
		return s;
	}

	/**
	 * Sets the day label, then temperature and icon; without a matching forecast interval only the
	 * label is set.
	 */
	private void fillDayCell(RemoteViews remoteViews, LocationInfo info, int dayIndex, long date, boolean isToday) {
		String dayName = TimeUtils.formatDayName(date, LocaleManager.normalizeLocale(LocaleManager.getLocale()));
		// Large text only without the time bar and when startDay is below the threshold in pixels.
		boolean isLarge = !settings.showTimeBar && startDay < ViewMatrixUtil.dpToPx(context, settings.timeThreshold);
		if (isToday) {
			remoteViews.setTextViewText(R.id.today_name, LocaleManager.translate("Today"));
			if (isLarge) RemoteViewsHelper.setTextSize(remoteViews, R.id.today_name, settings.todayNameSize);
			remoteViews.setViewVisibility(R.id.today_name, View.VISIBLE);
			setDateTextColor(remoteViews, R.id.today_name, date);
			remoteViews.setViewVisibility(R.id.day_name, View.GONE);
		}
		else {
			setDateTextColor(remoteViews, R.id.day_name, date);
			remoteViews.setTextViewText(R.id.day_name, dayName);
			if (isLarge) RemoteViewsHelper.setTextSize(remoteViews, R.id.day_name, settings.todayNameSize);
		}
		
		Location location = this.location;
		float timezone = location.getInfo().getTimeZone();
		MomentWeather w;
		YoNumber t;
		if (isToday) {
			w = location.weather.current.getWeather();
			t = w.temperature;
		}
		else {
			ForecastWeather forecast = location.weather.forecast;
			// Shifts 15:00 local by the zone offset in hours to the GMT time the lookup takes;
			// e.g. timezone 3 gives day start + 12 h.
			long m = TimeUtils.getDayStart(date) + (long)((15 - timezone) * 3600000f);
			WeatherInterval i = forecast.findForecastIntervalForGmt(m);
			if (i == null) return;
			w = i.getWeather();
			
			// A fresh number, so interpolation does not change the forecast's own value.
			t = new YoNumber();

			t.setValue(w.temperature.getValue());
			if (i.getNext() != null) {
				// Share of the interval elapsed at m; e.g. interval 12:00–18:00 and m at 15:00
				// give 0.5, halfway to the next interval's temperature.
				float nextWeight = ((float)(m - i.getStart()))/ (i.getEnd() - i.getStart()); 
				t.interpolate(i.getNext().getWeather().temperature, nextWeight);
			}
		}
		
		if (w != null) {
			// Demo mode always shows 25, whatever the forecast.
			if (settings.demoMode) {
				t = new YoNumber();
				t.setValue(25);
			}
			String tf = formatTemperature(t, w.isExpired());
			int temperatureVisibility = hideTemperature ? View.GONE : View.VISIBLE;
			remoteViews.setTextViewText(R.id.day_temperature, tf);
			if (settings.textColor != null) remoteViews.setTextColor(R.id.day_temperature, settings.textColor);
			remoteViews.setViewVisibility(R.id.day_temperature, temperatureVisibility);
			if (isLarge) RemoteViewsHelper.setTextSize(remoteViews, R.id.day_temperature, settings.temperatureTextSize);
			// INVISIBLE rather than GONE keeps the icon's space when there is no data or it is
			// expired.
			int weatherIconVisibility = w.have && !w.isExpired() ? View.VISIBLE : View.INVISIBLE;
			remoteViews.setViewVisibility(R.id.day_weather_icon, weatherIconVisibility);
			
			if (weatherIconVisibility == View.VISIBLE) {
				int iconId = getWeatherIcon(w, false);
				// With temperature hidden, a fixed index replaces the picked icon.
				if (hideTemperature) iconId = 22;
				String iconPackage = settings.iconPackage;
				// The drawn icon is the icon package's default base id plus the picked index.
				WidgetIcons.applyIconStyle(remoteViews, R.id.day_weather_icon, iconPackage, WidgetIcons.getDefaultIconId(iconPackage) + iconId);
			}
		}
	}

	/**
	 * A weekend date takes weekendColor over textColor; if neither is set the layout colour stays.
	 */
	private void setDateTextColor(RemoteViews remoteViews, int viewId, long date) {
		Integer color = null;
		if (settings.textColor != null) color = settings.textColor;
		if (location.getInfo().isWeekend(date)) color = settings.weekendColor;
		if (color != null) {
			remoteViews.setTextColor(viewId, color);
		}
	}

	/**
	 * Image backgrounds tint and fade the cell; a selected cell other than today moves alpha 0.2
	 * toward the middle, e.g. 0.8 becomes 0.6 and 0.5 becomes 0.7. Rounded corners: cell 0 gets
	 * the left-top drawable, the last cell gets right-top only without a footer, the footer (-1)
	 * gets right-top.
	 */
	protected void setCellBackground(RemoteViews remoteViews, int viewId, int dayIndex, boolean selected) {
		if (settings.useImageBackground) {
			float alpha = settings.alpha;
			int color = settings.cellBackgroundColor;
			if (selected && dayIndex > 0) {
				color = settings.cellBackgroundColor;
				if (alpha > 0.6f) alpha -= 0.2f;
				else alpha += 0.2f;
			}

			// Alpha as 0–255, e.g. 0.8 gives 204.
			remoteViews.setInt(viewId, "setAlpha", (int) (255 * alpha));
			// The tint is forced opaque so only setAlpha controls transparency.
			remoteViews.setInt(viewId, "setColorFilter", 0xff000000 | color);

			if (settings.roundedCorners && dayIndex == 0) {
				remoteViews.setImageViewResource(viewId, R.drawable.widget_rect_background_left_top_rounded);
			} else if (settings.roundedCorners && dayIndex == dayCount - 1 && !hasFooter()) {
				remoteViews.setImageViewResource(viewId, R.drawable.widget_rect_background_right_top_rounded);
			} else if (settings.roundedCorners && dayIndex == -1 && hasFooter()) {
				remoteViews.setImageViewResource(viewId, R.drawable.widget_rect_background_right_top_rounded);
			}
			else remoteViews.setImageViewResource(viewId, R.drawable.widget_rect_background);
		}
		else {
            if (settings.cellBackgroundColor != null) remoteViews.setInt(R.id.day_container, "setBackgroundColor", settings.cellBackgroundColor);
		}
	}

	/**
	 * Colour from the weather: current weather for today, otherwise the forecast at the cell's
	 * date converted to GMT with the moment's time zone; always fully opaque.
	 */
	protected void setCellBackgroundColor(RemoteViews remoteViews, int dayIndex, boolean selected, boolean isToday, Location location, long date) {
		MomentWeather w;
		if (!isToday) {
			long gmtDate = TimeUtils.localToGmt(date, moment.getTimeZone());
			w = WeatherColors.getWeatherForTime(location.weather.forecast, gmtDate);
		}
		else {
			w = location.weather.current.weather;
		}

        remoteViews.setInt(
				R.id.day_container,
				"setBackgroundColor",
                0xff000000 | WeatherColors.getWeatherColor(w));
	}

	public void setDayLimit(int value) {
		dayLimit = value;
	}
	
	public void setDefaultDayCount(int value) {
		defaultDayCount = value;
	}
	
	/**
	 * Only drawn as selected while settings.showTimeBar is true.
	 */
	public void setSelectedDay(int dayIndex) {
		selectedDay = dayIndex;
	}
}
