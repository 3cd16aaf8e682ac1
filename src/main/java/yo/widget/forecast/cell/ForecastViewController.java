/*
 * Builds the forecast widget's RemoteViews for one location's MomentModel. setSize records the
 * widget size, decides whether the hourly time row and the tall inspector section fit, and runs
 * computeLayout to choose cell layouts and counts. buildRows lays out a ForecastContainer: a
 * TodayCell, then DayCells, then an optional ButtonCell and inspector cell. bindCellStyle styles
 * each cell and bindCell/bindTemperature fill it, while ForecastRowBuilder fills the time row.
 * setDayData must supply a CellSettings before buildRows or handleIntent, because both dereference
 * it. handleIntent applies widget clicks to the shared Moment and then refreshes the model.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.core.BuildFlags;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;
import app.R;
import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.host.support.LocationMomentController;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;
import yo.notification.forecast.ForecastNotificationViews;
import yo.widget.forecast.DayIconProvider;
import yo.widget.forecast.ForecastDecorator;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.color.ColorAdjuster;
import yo.widget.inspector.SmallInspectorWidgetBuilder;

public class ForecastViewController {

    /**
     * The same Moment object as model.moment; handleIntent and onLocationUpdate change it in
     * place.
     */
    private final Moment moment;

    private final Location location;
    private final MomentModel model;
    private ForecastRowBuilder dayModel;
    /**
     * A threshold in dp. It is compared with the widget height in computeLayout and, plus 70,
     * decides largeHeight in isTallEnough.
     */
    public int minCellWidth = 142;

    /**
     * Index of the chosen day cell, where 0 is today. It decides highlighting and which day the
     * time row shows.
     */
    private int selectedDay;
    private ForecastDecorator footer;
    private boolean additionalSectionVisible;
    public EventDispatcher cells = new EventDispatcher();

    private final WeatherIconPicker iconPicker;
    public boolean showLive = true;
    public boolean showTitle = true;
    /**
     * Starts at -1, so the first setSize call with any real width counts as a change and computes
     * the layout.
     */
    private int widthPx = -1;
    private int heightPx;
    private boolean visible;
    private boolean timeRowVisible = true;
    public boolean bottomAligned;
    /**
     * Colors, alpha, icon set, theme and widget id from the caller's settings. buildRows and
     * handleIntent read it without a null check.
     */
    private CellSettings forecastData;
    private boolean interactionEnabled = true;

    private Context context;
    private Date lastUpdated;
    /**
     * Cell counts, widths and layout ids, rebuilt by computeLayout on each setSize and each
     * buildRows.
     */
    private ForecastData layout;

    private final SmallInspectorWidgetBuilder inspector;
    private DayIconProvider formatter;
    private PendingIntentFactory callbacks;
    private boolean largeHeight;
    private boolean previewMode;

    public ForecastViewController(MomentModel model) {
        context = Engine.getInstance().getContext();
        lastUpdated = new Date();
        this.model = model;
        moment = model.moment;
        location = model.location;
        dayModel = new ForecastRowBuilder(moment, location);
        inspector = new SmallInspectorWidgetBuilder(model, location);


        iconPicker = new WeatherIconPicker();
    }

    /**
     * Builds remote views and returns them.
     */
    public RemoteViews createRemoteViews() {
        // buildRows only assembles the cell tree; the RemoteViews are produced by the container's
        // buildViews.
        ForecastCell container = buildRows();
        return container.buildViews();
    }

    public ForecastCell buildRows() {
        dayModel.setShowDetails(interactionEnabled);
        inspector.setVisible(interactionEnabled);
        ForecastContainer container = new ForecastContainer();
        container.clearCells();

        // Recomputed on each build, so the cell count follows the forecast's current day count
        // even when the size has not changed.
        computeLayout();
        
        container.setLayoutId(layout.layoutId);
        container.setTimeBarVisible(timeRowVisible);

        if (timeRowVisible) {
            // The row builder gets the container only when the time row is shown; otherwise no
            // time cells are added.
            dayModel.setContainer(container);
        }

        inspector.forecastConfig = forecastData;
        inspector.forecastSettings = layout;
        DayCell cellLayout = null;
        int n = layout.dayCellCount;
        int i = 0;
        long dayStart = moment.getCachedDayStart();
        for (int k = 0; k < n; k++) {
            boolean isToday = k == 0;
            if (isToday) {
                cellLayout = new TodayCell();
            }
            else {
                cellLayout = new DayCell();
            }

            // Counts the button cell so that bindCellStyle rounds the true last cell. For example,
            // 4 day cells plus buttons give n = 5: the day cells get indices 0..3 and only the
            // button at index 4 gets the right corner.
            int totalCount = additionalSectionVisible ? layout.dayCellCount + 1 : layout.dayCellCount;
            bindCellStyle(isToday, i, totalCount, cellLayout);
            bindCell(isToday, i, dayStart, cellLayout);
            container.addDayCell(cellLayout);
            i++;
        }

        if (additionalSectionVisible) {
            ButtonCell footerCell = new ButtonCell();
            // The button cell gets style only; bindCell is not called on it, so it has no day
            // data.
            bindCellStyle(false, layout.dayCellCount, layout.dayCellCount + 1, footerCell);
            footerCell.setDecorator(footer);
            container.addDayCell(footerCell);
        }

        if (timeRowVisible) {
            dayModel.setShowDetails(interactionEnabled);
            dayModel.setData(layout);
            dayModel.setSettings(forecastData);
            boolean isOpaque = forecastData.backgroundAlpha > 0.02f;
            boolean showNextHours = selectedDay == 0;
            // The time row uses the dark theme when the background is opaque enough (alpha above
            // 0.02) or when today is selected.
            boolean useDarkTheme = isOpaque || showNextHours;
            dayModel.setUseDarkTheme(useDarkTheme);
            dayModel.buildCells();
        }
        // The inspector cell appears only when the live view is wanted and the height passes
        // isTallEnough.
        if (showLive && largeHeight) {
            ForecastCell inspectorLayout = inspector.createLayout();
            container.setAdditionalCell(inspectorLayout);
        }
        return container;
    }

    private void bindCell(boolean isToday, int index, long t, DayCell cellView) {
        // Without a time row there is no selection to show, so every cell is marked selected.
        boolean isSelected = (!timeRowVisible || index == selectedDay);
        cellView.setSelected(isSelected);
        if (BuildFlags.loggingEnabled) {
        }
        // Picks 15:00 of the cell's day as that day's reference time. For example, index 2 gives
        // the day floor of t + 15 h + 48 h, that is 15:00 two days later.
        long startTime = TimeUtils.floorToDay(t) + 15 * 3600 * 1000L + index * 24 * 3600 * 1000L;
        long gmtTime = 0;
        // With a time row, today shows the name of t and keeps gmtTime at 0. Other cells, and
        // today without a time row, pass their 15:00 time to the click intent.
        if (isToday && timeRowVisible) {
            TodayCell todayCell = (TodayCell)cellView;
            cellView.setDayName(formatTime(t));
            todayCell.setLocationName(location.getInfo().formatTitle());
        } else {
            cellView.setDayName(formatTime(startTime));
            gmtTime = startTime;
        }

        // The weekend test uses the 15:00 time, so a time-zone shift near midnight cannot move it
        // to a neighbouring day.
        boolean isWeekend = location.getInfo().isWeekend(startTime);
        cellView.setUseHighlight(isWeekend);

        bindTemperature(isToday, startTime, cellView);
        
        if (interactionEnabled) {
            if (formatter != null) {
                // The click intent needs both interaction and a formatter; without them the cell
                // has no click action.
                cellView.setClickIntent(formatter.createPendingIntent(index, isSelected, location.getInfo(), gmtTime));
            }
        }
    }

    private void bindTemperature(boolean isToday, long startTime, DayCell cellView) {
        Location loc = location;
        float timeZone = loc.getInfo().getTimeZone();
        YoNumber temperature;
        MomentWeather weather;
        if (isToday) {
            weather = loc.weather.current.getWeather();
            temperature = weather.temperature;
        } else {
            ForecastWeather forecastWeather = loc.weather.forecast;
            // Converts 15:00 local time to GMT by subtracting the zone offset in hours. For
            // timeZone 3 it looks up dayStart + 12 h.
            long secondsGmt = TimeUtils.getDayStart(startTime) + (long)(3600 * 1000 * (15 - timeZone));
            WeatherInterval interval = forecastWeather.findForecastIntervalForGmt(secondsGmt);
            if (interval == null) {
                // No forecast interval covers that time, so the cell keeps no temperature text and
                // no icon index.
                return;
            }
            weather = interval.getWeather();
            // Copies the value so that interpolation does not change the forecast's own YoNumber.
            temperature = new YoNumber();
            temperature.setValue(weather.temperature.getValue());
            if (interval.getNext() != null) {
                // if between forecasts
                float ratio = (float)(secondsGmt - interval.getStart()) / (interval.getEnd() - interval.getStart());
                temperature.interpolate(interval.getNext().getWeather().temperature, ratio);
            }
        }
        if (weather == null) {
            return;
        }
        
        // Preview mode replaces only the temperature with 25; the icon still comes from the real
        // weather.
        if (previewMode) {
            temperature = new YoNumber();
            temperature.setValue(25);
        }

        String temperatureLabel = formatTemperature(temperature, weather.isExpired());

        // Missing or expired weather hides the cell's icon through setVisible(false); the text
        // still shows the "?" from formatTemperature.
        if (!weather.have || weather.isExpired()) {
            // handle "very old" state
            cellView.setVisible(false);
        }
        cellView.setTemperatureText(temperatureLabel);

        cellView.iconIndex = iconPicker.pickForDayTime(weather, false);
    }

    private void bindCellStyle(boolean isToday, int i, int n, DayCell cell) {
        // Selection is only drawn when the time row is shown.
        boolean isSelected = (i == selectedDay && timeRowVisible);
        // Resets every style field, because a cell object carries no earlier state into the build.
        cell.setLayoutId(isToday ? layout.liveDayCellLayoutId : layout.dayCellLayoutId);
        cell.setHeightPx(heightPx);
        cell.setLargeHeightDp(timeRowVisible ? -1 : 75);
        cell.setDayColor(0);
        cell.setDayName(null);
        cell.textColor = forecastData.textColor;
        cell.iconName = forecastData.iconSet;
        cell.alpha = forecastData.backgroundAlpha;
        cell.backgroundColor = forecastData.backgroundColor;
        cell.setHighlightColor(layout.highlightColor);
        // Rounded corners apply when the setting is on and either the widget is short with a
        // title, or it is bottom aligned without a time row.
        boolean showBackground = forecastData.roundedCorners && ((!largeHeight && showTitle) || (bottomAligned && !timeRowVisible));
        cell.setExtraFlag(showBackground);
        cell.setDayColor(layout.dayColor);
        if (isToday) {
            TodayCell todayCell = (TodayCell) cell;
            todayCell.setShowDate(true);
            todayCell.setShowLocation(timeRowVisible);
        }

        inspector.backgroundColor = forecastData.backgroundColor;
        inspector.backgroundAlpha = forecastData.backgroundAlpha;

        boolean isOpaque = forecastData.backgroundAlpha > 0.02f;
        // on a transparent background the highlight is inverted, except for the selected today cell
        boolean highlighted = isSelected;
        // The resulting cases: when opaque, highlighted equals selected. When transparent, a
        // selected today cell stays highlighted, an unselected today cell becomes highlighted, a
        // selected other day is not highlighted, and an unselected other day is highlighted.
        if (!isOpaque && (!isToday || !isSelected)) {
            highlighted = !isSelected;
        }
        // ColorAdjuster replaces the raw settings alpha and color only when the time row is shown;
        // otherwise the cell keeps the settings values set above.
        if (timeRowVisible) {
            ColorAdjuster.ColorState state = ColorAdjuster.adjust(forecastData, highlighted);
            cell.alpha = state.alpha;
            cell.backgroundColor = state.color;
        }
        // On an opaque background the inspector takes the colors of the last non-highlighted cell
        // styled, so it matches the unselected cells.
        if (!highlighted && isOpaque) {
            inspector.backgroundColor = cell.backgroundColor;
            inspector.backgroundAlpha = cell.alpha;
        }

        int bgResId = R.drawable.widget_rect_background;

        // The first cell takes a left-rounded shape. The last cell takes a right-rounded shape,
        // whether it is the last day or the button cell. A bottom-aligned last day cell without a
        // time row or buttons keeps the plain rectangle.
        if (showBackground) {
            if (i == 0) {
                bgResId = timeRowVisible ? R.drawable.widget_rect_background_left_top_rounded : (bottomAligned ? R.drawable.widget_rect_background_left_bottom_rounded : R.drawable.widget_rect_background_left_rounded);
            } else if (i == n - 1 && !additionalSectionVisible) {
                bgResId = timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : (bottomAligned ? bgResId : R.drawable.widget_rect_background_right_rounded);
            } else if (i == n - 1 && additionalSectionVisible) {
                bgResId = timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : (bottomAligned ? R.drawable.widget_rect_background_right_bottom_rounded : R.drawable.widget_rect_background_right_rounded);
            }
        }
        cell.imageResource = bgResId;
    }

    /**
     * Works out how many day and time cells fit in widthPx, and which layout variants to use. The
     * result is stored in layout.
     */
    private void computeLayout() {
        ForecastData data = new ForecastData();

        // computeLayout starts with the smaller layouts and sizes and switches to the regular ones
        // when the height in dp reaches minCellWidth, or when there is no time row.
        int heightDp = ViewMatrixUtil.pxToDp(context, heightPx);
        int dayLayoutId = R.layout.forecast_widget_day_cell_smaller;
        int liveDayLayoutId = R.layout.forecast_widget_live_day_cell_smaller;

        int dayCellWidth = ViewMatrixUtil.dpToPx(context, 78);
        int liveDayCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
        int timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
        int timeCellLayoutId = R.layout.forecast_widget_time_cell_smaller;

        if (fitsMinCellWidth(heightDp) || !timeRowVisible) {
            liveDayLayoutId = R.layout.forecast_widget_live_day_cell;
            dayLayoutId = R.layout.forecast_widget_day_cell;
            dayCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
            timeCellLayoutId = R.layout.forecast_widget_time_cell;
        }

        // Without a time row the day cells use the no_time_bar layouts, whatever size was chosen
        // above.
        if (!timeRowVisible) {
            liveDayLayoutId = R.layout.forecast_widget_live_day_cell_no_time_bar;
            dayLayoutId = R.layout.forecast_widget_day_cell_no_time_bar;
        }

        int width = widthPx;

        boolean showButtons = additionalSectionVisible;
        int dayCount = location.weather.forecast.findForecastDayCount();
        // Leaves out today because the live cell shows it. When the forecast reports no days, 5 is
        // used.
        dayCount = dayCount > 0 ? dayCount - 1 : 5; // remove today

        // Day cells share the width left after the live cell and, when buttons are shown, the
        // button touch area. For example, 1000 px − 300 px live − 100 px buttons = 600 px, which
        // with 200 px cells gives 3 cells. That is capped at dayCount, then today is added for 4.
        int totalDayCellWidth = width - liveDayCellWidth;
        totalDayCellWidth -= (showButtons ? context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0);

        int availableDayCells = totalDayCellWidth / dayCellWidth;

        if (availableDayCells > dayCount) {
            availableDayCells = dayCount;
        }
        availableDayCells++; //+ today

        int availableTimeCells = width / timeCellWidth;
        availableTimeCells = Math.min(availableTimeCells, 9);
        availableTimeCells = Math.max(availableTimeCells, 3);
        // The loop stops at the latest at 3 cells, since 24 % 2 == 0. For example, 8 cells give 24
        // % 7 ≠ 0, so it drops to 7 cells, which is a 4-hour step.
        while (24%(availableTimeCells - 1) != 0) {// the hour step must divide 24
            availableTimeCells--;
        }

        data.timeCellCount = availableTimeCells;
        int color = 0xFF000000 |  ForecastNotificationViews.DARK_COLOR;

        data.enabled = true;
        // Theme 0 uses a fixed color. Theme 2 takes textColor at hue 0 and raises saturation and
        // value to at least 0.7. Any other theme keeps the opaque dark color.
        if (forecastData.theme == 0) {
            color = 0xFFAF1900;
        } else if (forecastData.theme == 2) {
            float[] hsv = new float[3];
            Color.colorToHSV(forecastData.textColor, hsv);
            hsv[0] = 0;
            hsv[1] = Math.max(hsv[1], 0.7f);
            hsv[2] = Math.max(hsv[2], 0.7f);
            color = Color.HSVToColor(hsv);
        }
        data.highlightColor = color;
        data.layoutId = R.layout.forecast_widget_layout;
        data.liveDayCellLayoutId = liveDayLayoutId;
        data.dayCellLayoutId = dayLayoutId;
        data.cellsEnabled = true;
        data.timeCellLayoutId = timeCellLayoutId;
        data.dayCellWidth = dayCellWidth;
        data.liveDayCellWidth = liveDayCellWidth;
        data.dayCellCount = availableDayCells;
        layout = data;
    }

    private String formatTime(long time) {
        return TimeUtils.formatDayName(time, LocaleManager.normalizeLocale(LocaleManager.getLocale()));
    }

    /**
     * Returns text "&lt;value&gt;&deg;" or "?" if temperature is not properly set
     */
    private String formatTemperature(YoNumber temperature, boolean isExpired) {
        float v = temperature.getValue();
        String r = "?";
        // Expired weather or a value with an error shows "?".
        if (null == temperature || isExpired || temperature.error != null) {
            r = "?";
        } else {
            r = UnitFormatter.getInstance().formatValue("temperature", v, false);
            // The unit formatter's output gets a degree sign only when the unit system does not
            // already supply one.
            if (!UnitFormatter.getInstance().getUnitSystem().hasDegreeSign()) {
                r += "°";
            }
        }
        return r;
    }


    public void setAdditionalSectionVisible(boolean v) {
        this.additionalSectionVisible = v;
    }

    /**
     * Sets the size at which view will be shown.
     */
    public boolean setSize(int widthPx, int heightPx, boolean isPortrait) {
        // Returns false and keeps the current layout when neither dimension changed; a true result
        // tells the caller the layout was recomputed.
        if (this.widthPx != widthPx || this.heightPx != heightPx) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            timeRowVisible = isTimeRowHeight(heightPx);
            largeHeight = isTallEnough(heightPx);
            if (largeHeight) {
                // The inspector is told the new size only when the tall section will be shown.
                inspector.onLayoutChanged(widthPx, heightPx, isPortrait);
            }
            AppLog.logFormatted("ForecastViewController", "setSize: widthDp=%d, heightDp=%d, isPortrait=%b, timeRowVisible=%b, myIsAdditionalSectionVisible=%b", ViewMatrixUtil.pxToDp(context, widthPx), ViewMatrixUtil.pxToDp(context, heightPx), isPortrait, timeRowVisible, largeHeight);
            computeLayout();
            return true;
        }
        return false;
    }

    private boolean isTallEnough(int heightPx) {
        // The tall section requires a time row and a height above minCellWidth + 70 dp, which is
        // 212 dp at the default of 142.
        return isTimeRowHeight(heightPx) && heightPx > ViewMatrixUtil.dpToPx(context, minCellWidth + 70);
    }

    private boolean fitsMinCellWidth(int width) {
        return width >= minCellWidth;
    }

    private boolean isTimeRowHeight(int heightPx) {
        // A height of 0 counts as tall enough for the time row, as does any height of at least 115
        // dp.
        return heightPx == 0 || heightPx >= ViewMatrixUtil.dpToPx(context, 115);
    }

    public int getDefaultCellWidthPx() {
        // Matches the 78 dp day cell width that computeLayout starts from.
        return ViewMatrixUtil.dpToPx(context, 78);
    }

    public void onResume() {
    }

    public void clearCells() {
        // Removes all listeners from the cells dispatcher.
        cells.removeAll();
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }

    public void setSelectedDay(int i) {
        logDebug("setSelectedDay: %d", i);
        this.selectedDay = i;
    }

    public void setInteractionEnabled(boolean v) {
        this.interactionEnabled = v;
        logDebug("setInteractionEnabled: %b", v);
    }

    public void setDayData(CellSettings data) {
        this.forecastData = data;
    }

    public void setFormatter(DayIconProvider formatter) {
        this.formatter = formatter;

    }

    public void setFooter(ForecastDecorator footer) {
        this.footer = footer;
    }

    public boolean isTimeRowVisible() {
        return timeRowVisible;
    }

    private void logDebug(String message, Object... vars) {
        AppLog.logFormatted("ForecastViewController", message, vars);
    }

    public void setListener(PendingIntentFactory callbacks) {
        this.callbacks = callbacks;
        // The same factory is given to the time-row builder so that its cells can create their
        // click intents.
        dayModel.setDetailsProvider(callbacks);
    }

    public void handleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        String locationId = data.getString("locationId");
        if (locationId == null) {
            return;
        }
        // Target 7 is passed to the inspector as a whole; the date, time and item handling below
        // is skipped.
        int targetId = data.getInt("extra_target_id");
        if (7 == targetId) {
            inspector.onIntent(intent);
            return;
        }
        String dateText = data.getString("date");
        long d = TimeUtils.parseDate(dateText);
        String timeText = data.getString("time");
        long t = TimeUtils.parseDateTime(timeText);
        AppLog.logTagged("ForecastViewController", "onReceive: dateText=" + dateText + ", timeText=" + timeText);
        AppLog.logTagged("ForecastViewController", "onReceive: date=" + d + ", localTime=" + t);
        Moment m = moment;
        // A date takes precedence over a time. The moment moves to that day only if it is a
        // different day or its day part is not "day". With neither a date nor a time, the moment
        // returns to live.
        if (d != 0) {
            if (TimeUtils.diffDays(m.getLocalTime(), d) != 0 || !"day".equals(m.getDayPart())) {
                m.setLocalDay(d);
            }
        }
        else if (t != 0) {
            m.setLocalTime(t);
        }
        else if (!m.isLive()) {
            m.goLive();
        }

        LocationMomentController helper = Host.getInstance().getHelper();
        boolean hasItem = intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1;
        // An item id other than -1 is stored under this widget's id before the location is
        // updated.
        if (hasItem) {
            int value = forecastData.widgetId;
            int itemId = intent.getExtras().getInt("extra_item_id");
            helper.setValue(value, itemId);
        }
        
        // The moment is updated first and then notified, and the model is invalidated and applied
        // afterwards, so the model rebuilds from the new moment.
        helper.update(locationId, m);
        m.notifyChanged();
        model.invalidateAll();
        model.apply();
    }
    
    public void onLocationUpdate(MomentChangeEvent e) {
        Moment moment = model.moment;
        Location location = this.location;
        // An event for another location id, matched by neither the plain nor the resolved id,
        // returns this moment to live. A matching event copies its moment in.
        if (!(ObjectUtils.equal((Object)location.getId(), (Object)e.widgetId)
            || ObjectUtils.equal( (Object) location.getResolvedId(), (Object) e.widgetId) )) {
            moment.goLive();
            moment.notifyChanged();
            return;
        }
        moment.assign(e.moment);
    }
}
