/*
 * Renders a row of forecast time cells for the displayed day into Android RemoteViews. update()
 * first lays out the cells and their hours in updateCells. It then builds one child RemoteViews
 * per cell with a weather icon, time label, temperature, background and click intent, and finally
 * applies icons and a purchase offer. Per-cell state lives in the cells array and in the
 * currentIndex, nowIndex and now fields, which update() refreshes before any cell is built, so
 * every per-cell helper depends on that order. When limited, icons and temperatures are suppressed
 * and the offer is shown unless the current slot is shown and a forecast is available.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.List;

import rs.lib.Engine;
import rs.lib.AppLog;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitFormatter;

import app.R;
import yo.host.ui.StoreLauncher;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIcons;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.forecast.PendingIntentFactory;

public class ForecastTimeBar {
    public static String TAG = "ForecastTimeBarView";
    private PendingIntentFactory clickIntents;
    private int colorBase;
    private Cell[] cells;
    /**
     * Index of the cell holding the present time slot on today's view. It is -1 on other days,
     * which makes every cell count as current or upcoming in the index comparisons below.
     */
    private int currentIndex = -1;
    private Date date = new Date();
    private Context context;
    private boolean forecastAvailable = true;
    private boolean allowClicks = true;
    private boolean showBackground;
    private SunMoonStateComputer positionCalc;
    private WeatherIconPicker iconPicker;
    /**
     * Local time of the moment in ms, set in update() before cells are built; getCellTime and
     * setCellClick floor it to the start of the day.
     */
    private long now;
    /**
     * Cell matching the current hour, found only when the moment has no day part and is not live;
     * -1 otherwise, which turns off the now-highlight in buildCell.
     */
    private int nowIndex = -1;
    private int pendingIndex = -1;
    private boolean showNow;
    private ForecastViewSettings settings;
    private Location location;
    private Moment moment;
    private boolean limited;

    public ForecastTimeBar(Context context, Moment moment, Location location, ForecastViewSettings forecastViewSettings, PendingIntentFactory pendingIntentFactory) {
        this.context = context;
        this.moment = moment;
        this.location = location;
        this.positionCalc = new SunMoonStateComputer();
        this.clickIntents = pendingIntentFactory;
        this.iconPicker = new WeatherIconPicker();
        this.settings = forecastViewSettings;
    }

    /**
     * Rebuilds the whole row. colorBase must be set before buildCell adds it to icon ids.
     * updateCells must run before now, nowIndex and showNow are derived, because those read the
     * new cells and currentIndex.
     */
    public void update(RemoteViews remoteViews) {
        this.colorBase = WidgetIcons.getDefaultIconId(this.settings.iconPackage);
        long currentTimeMillis = System.currentTimeMillis();
        remoteViews.removeAllViews(R.id.timeBar_row);
        updateCells();
        this.now = this.moment.getCurrentLocalTime();
        updateNowIndex();
        // True only on today's view, where updateCells sets currentIndex to 0 or more.
        this.showNow = this.currentIndex >= 0;
        for (int i = 0; i < this.cells.length; i++) {
            buildCell(remoteViews, this.cells[i], i);
        }
        // Runs after every cell is built because it reads cell.views stored by buildCell and the
        // color values set in updateCellWeather.
        updateIcons();
        // This is exactly the opposite of shouldShowCells(), so the offer replaces the suppressed
        // icons and temperatures. Visibility 0 shows the view; 8 removes it from the layout.
        boolean showOffer = this.limited && (!this.showNow || !this.forecastAvailable);
        remoteViews.setViewVisibility(R.id.offer, showOffer ? 0 : 8);
        if (showOffer) {
            remoteViews.setTextViewText(R.id.text, LocaleManager.translate("Available in Full Version"));
            remoteViews.setOnClickPendingIntent(R.id.text, createClickIntent());
            remoteViews.setTextViewText(R.id.button, LocaleManager.translate("Buy now!"));
            remoteViews.setOnClickPendingIntent(R.id.button, createClickIntent());
        }
        updateCells();
        if (AppLog.muteLogs) {
            AppLog.logFormatted(TAG, "update: finished in %d ms", Long.valueOf(System.currentTimeMillis() - currentTimeMillis));
        }
    }

    /**
     * Looks up a now cell only for a fixed moment that is neither live nor set to a day part;
     * otherwise nowIndex stays -1.
     */
    private void updateNowIndex() {
        boolean findNow = false;
        this.nowIndex = -1;
        if (this.moment.getDayPart() == null && !this.moment.isLive()) {
            findNow = true;
        }
        if (findNow) {
            // Example: with 9 cells at 12:00, 12 / 25 * 9 = 4.32, so nowIndex is 4.
            this.nowIndex = getIndexForHour(TimeUtils.getRealHour(this.now));
        }
    }

    /**
     * Cells whose color is still -1 (no weather found) or that have no stored views are left as
     * the layout defines them.
     */
    private void updateIcons() {
        if (shouldShowCells()) {
            String iconPackage = this.settings.iconPackage;
            for (int i = 0; i < this.cells.length; i++) {
                int iconId = this.cells[i].color;
                boolean hasIcon = iconId != -1;
                RemoteViews remoteViews = this.cells[i].views;
                if (remoteViews != null && hasIcon) {
                    remoteViews.setViewVisibility(R.id.i, 0);
                    WidgetIcons.applyIconStyle(remoteViews, R.id.i, iconPackage, iconId);
                }
            }
        }
    }

    /**
     * updateCellWeather may change cells[i].hour, setting it to 24 for the last cell or to the
     * rain start. It therefore runs before updateTimeLabel and updateTemperature, which both read
     * that hour.
     */
    private void buildCell(RemoteViews remoteViews, Cell cell, int i) {
        RemoteViews cellViews = new RemoteViews(this.context.getPackageName(), this.settings.extraLayout);
        updateCellWeather(cellViews, i);
        updateTimeLabel(cellViews, i);
        updateTemperature(cellViews, i);
        if (this.showBackground) {
            updateBackground(cellViews, cell, i, this.currentIndex);
        }
        boolean isNowHour = TimeUtils.getRealHour(this.now) == this.cells[i].hour;
        // A cell counts as now when its hour equals the exact real hour of now, or when it is the
        // 24:00 cell and nowIndex points at it. The highlight also needs nowIndex to be set.
        boolean isNow = (this.cells[i].hour == 24.0f && this.nowIndex == i) || isNowHour;
        updateCellBackground(cellViews, R.id.cell, i, isNow && this.nowIndex != -1);
        if (!(this.settings.cellBackgroundColor == null || this.settings.useImageBackground)) {
            RemoteViewsHelper.setBackgroundColor(cellViews, R.id.cell_parent, this.settings.cellBackgroundColor.intValue());
        }
        setCellClick(cellViews, i);
        RemoteViewsHelper.setBackgroundColor(cellViews, R.id.cell, this.settings.todayColor);
        // Stored so updateIcons can reach this cell's views after the loop.
        this.cells[i].views = cellViews;
        remoteViews.addView(R.id.timeBar_row, cellViews);
    }

    /**
     * Cells before currentIndex get no click. The current cell passes time 0, and later cells pass
     * the local day start plus the cell hour. Example: hour 15 gives floorToDay + 54,000,000 ms.
     */
    private void setCellClick(RemoteViews remoteViews, int i) {
        long time;
        if (i >= this.currentIndex && this.allowClicks) {
            if (i > this.currentIndex) {
                long floorToDay = TimeUtils.floorToDay(this.now);
                float hour = this.cells[i].hour;
                if (hour == 24.0f) {
                    // one minute before midnight
                    hour -= 0.016666668f;
                }
                // A 24:00 cell becomes 23.9833 h, about 86,340,000 ms, so the click still points
                // into the same day.
                time = ((long) (hour * 3.6E06f)) + floorToDay;
            } else {
                time = 0;
            }
            remoteViews.setOnClickPendingIntent(R.id.cell, this.clickIntents.createPendingIntent(i, false, this.location.getInfo(), time));
        }
    }

    /**
     * Only current and later cells get weather. The current cell of today uses observed weather.
     * Other cells use the forecast between this cell's GMT time and 15 minutes before the next
     * cell. Example: with cells 3 h apart, the window is 2 h 45 min. An empty list or a null
     * interval returns early and leaves color at -1.
     */
    private void updateCellWeather(RemoteViews remoteViews, int i) {
        boolean hasPrecipitation = false;
        boolean isCurrent = i == this.currentIndex;
        if (i >= this.currentIndex) {
            boolean isNight = isNightAt(i);
            String weatherId;
            if (this.moment.isLocalDayCached() && isCurrent) {
                weatherId = this.iconPicker.pickWeatherId(this.location.weather.current.weather);
            } else {
                ForecastWeather forecastWeather = this.location.weather.forecast;
                long cellTime = getCellTime(i);
                // intervals up to a quarter of an hour before the next cell
                long endTime = getCellTime(Math.min(i + 1, this.cells.length - 1)) - 900000L;
                boolean isLast = i == this.cells.length - 1;
                // The last cell has no next cell, so it uses a one-hour window instead.
                List<WeatherInterval> list = forecastWeather.findForecastIntervals(cellTime, isLast ? 3600000L + cellTime : endTime);
                if (list.isEmpty()) {
                    return;
                }
                WeatherInterval interval = Cwf.pickWeatherIntervalByPriorityAndIntensity(list);
                // For the last cell the picked interval is replaced by the one covering the cell
                // time, and its label becomes 24.
                if (isLast) {
                    interval = forecastWeather.findForecastIntervalForGmt(cellTime);
                    this.cells[i].hour = 24.0f;
                }
                if (interval == null) {
                    return;
                }
                MomentWeather weather = interval.getWeather();
                boolean have = weather.sky.precipitation.have();
                weatherId = this.iconPicker.pickWeatherId(weather);
                boolean isRainOrHail;
                if (weather.sky.precipitation.isRain() || weather.sky.precipitation.isHail()) {
                    isRainOrHail = true;
                } else {
                    isRainOrHail = false;
                }
                long start = interval.getStart();
                // move the cell to the hour when rain or hail begins
                if (!isLast && isRainOrHail && start > cellTime) {
                    // Interval start is GMT and is converted with the location's time zone.
                    // Example: a 10:00 cell with rain starting at 11:00 local gets hour 11, so its
                    // label and temperature lookup use 11:00.
                    long localStart = TimeUtils.gmtToLocal(start, this.location.getInfo().getTimeZone());
                    this.cells[i].hour = TimeUtils.getRealHour(localStart);
                }
                hasPrecipitation = have;
            }
            if (weatherId != null) {
                int iconId = getIconId(weatherId, isNight);
                // Icon id from the picker, offset by colorBase from the icon package; updateIcons
                // later applies it.
                this.cells[i].color = iconId + this.colorBase;
                this.cells[i].hasPrecipitation = hasPrecipitation;
            }
        }
    }

    /**
     * The offer text and the button each get an intent built the same way, with request code 31.
     */
    private PendingIntent createClickIntent() {
        Intent launchIntent = StoreLauncher.getStoreIntent(getContext(), 2);
        return PendingIntent.getActivity(getContext(), 31, launchIntent, 134217728);
    }

    /**
     * Converts the cell's local hour to GMT ms as local day start + hour − time zone offset, with
     * the zone taken in hours. Example: zone 2.0 and hour 9 give floorToDay + 32,400,000 −
     * 7,200,000 = floorToDay + 7 h.
     */
    private long getCellTime(int i) {
        long floorToDay = TimeUtils.floorToDay(this.now);
        long timeZoneOffset = (long) (this.moment.getTimeZone() * 3.6E06f);
        return floorToDay + (long) (this.cells[i].hour * 3.6E06f) - timeZoneOffset;
    }

    /**
     * Night means the sun is below the horizon at the cell's GMT time at the location's earth
     * position. The shared positionCalc has its time overwritten on each call.
     */
    private boolean isNightAt(int i) {
        LocationInfo info = this.location.getInfo();
        this.positionCalc.setTime(getCellTime(i));
        return this.positionCalc.getSunPosition(info.getEarthPosition()).elevation < 0.0d;
    }

    /**
     * The current cell of today shows observed temperature unless it is expired. Other cells use
     * the forecast at the cell's GMT time. Past cells of today stay NaN and are hidden.
     */
    private void updateTemperature(RemoteViews remoteViews, int i) {
        float temperature = Float.NaN;
        if (this.moment.isLocalDayCached() && i == this.currentIndex) {
            MomentWeather momentWeather = this.location.weather.current.weather;
            float value = momentWeather.temperature.value;
            if (!momentWeather.isExpired()) {
                temperature = value;
            }
        } else if (!this.moment.isLocalDayCached() || i >= this.currentIndex) {
            temperature = this.location.weather.forecast.findTemperatureForGmt(getCellTime(i));
        }
        boolean hasTemperature = !Float.isNaN(temperature);
        if (!shouldShowCells()) {
            hasTemperature = false;
        }
        if (hasTemperature) {
            String formatTemperature = formatTemperature(temperature);
            if (this.settings.demoMode) {
                // Demo mode shows a fixed sample value in place of real data.
                formatTemperature = "+25";
            }
            remoteViews.setTextViewText(R.id.t, formatTemperature);
            if (this.settings.textColor != null) {
                remoteViews.setTextColor(R.id.t, this.settings.textColor.intValue());
            }
            remoteViews.setViewVisibility(R.id.t, 0);
            return;
        }
        // Visibility 4 hides the text but keeps its space, so cells stay aligned.
        remoteViews.setViewVisibility(R.id.t, 4);
    }

    private boolean shouldShowCells() {
        // Without the limit, cells always show; with it, the current slot must be shown and a
        // forecast must be available.
        return !this.limited || (this.showNow && this.forecastAvailable);
    }

    /**
     * Past cells other than the first get an empty, removed label. The current cell shows a bullet
     * tinted from settings.cellHeight instead of its hour.
     */
    private void updateTimeLabel(RemoteViews remoteViews, int i) {
        String formatTime = formatTime(this.cells[i].hour);
        if (i < this.currentIndex && i > 0) {
            formatTime = "";
        }
        Integer num = null;
        if (this.settings.textColor != null) {
            num = this.settings.textColor;
        }
        if (i == this.currentIndex) {
            formatTime = "\u25cf";
            num = this.settings.cellHeight;
        }
        remoteViews.setViewVisibility(R.id.time, !"".equals(formatTime) ? 0 : 8);
        remoteViews.setTextViewText(R.id.time, formatTime);
        if (num != null) {
            // Alpha byte: with an image background and alpha ≤ 0.4 it is round(255 × min(1 −
            // alpha, 0.9)), otherwise 128. Example: alpha 0.2 gives 204; alpha 0.05 caps at 0.9,
            // giving 230. It is ORed over the color's RGB bits.
            remoteViews.setTextColor(R.id.time, ((this.settings.useImageBackground && this.settings.alpha <= 0.4f ? Math.round(255.0f * Math.min(1.0f - this.settings.alpha, 0.9f)) : 128) << 24) | (num.intValue() & 0xffffff));
        }
    }

    /**
     * Replaces any earlier content of background_holder with a fresh background and foreground
     * stack for this cell.
     */
    private void updateBackground(RemoteViews remoteViews, Cell cell, int i, int currentIndex) {
        RemoteViews buildBackgroundViews = buildBackgroundViews(i, currentIndex);
        remoteViews.removeAllViews(R.id.background_holder);
        remoteViews.addView(R.id.background_holder, buildBackgroundViews);
    }

    protected RemoteViews buildBackgroundViews(int i, int currentIndex) {
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.forecast_notification_time_cell_background);
        CellBackground backgroundImages = getBackgroundImages(i, currentIndex);
        CellBackground foregroundImages = getForegroundImages(i, currentIndex);
        setBackgroundImages(remoteViews, backgroundImages);
        if (foregroundImages != null) {
            setForegroundImages(remoteViews, foregroundImages);
        }
        return remoteViews;
    }

    private static void setBackgroundImages(RemoteViews remoteViews, CellBackground cellBackground) {
        remoteViews.setImageViewResource(R.id.left_background, cellBackground.leftImage);
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.left_background, cellBackground.leftColor);
        remoteViews.setImageViewResource(R.id.right_background, cellBackground.rightImage);
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.right_background, cellBackground.rightColor);
    }

    private static void setForegroundImages(RemoteViews remoteViews, CellBackground cellBackground) {
        remoteViews.setImageViewResource(R.id.left_foreground, cellBackground.leftImage);
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.left_foreground, cellBackground.leftColor);
        remoteViews.setImageViewResource(R.id.right_foreground, cellBackground.rightImage);
        RemoteViewsHelper.setColorFilter(remoteViews, R.id.right_foreground, cellBackground.rightColor);
    }

    /**
     * Cells with no stored weather use kind 1; the night variant follows the sun at the cell's
     * time.
     */
    private int getCellColor(int i) {
        MomentWeather momentWeather = this.cells[i].weather;
        return WeatherColors.getKindColor(momentWeather == null ? 1 : WeatherColors.getWeatherKind(momentWeather), isNightAt(i));
    }

    /**
     * Past cells take the current cell's color, so the elapsed part of the row looks uniform. The
     * left half takes the previous cell's color when it differs. Example: i = 5 and currentIndex =
     * 3 compare cell 5 with cell 4.
     */
    private CellBackground getBackgroundImages(int i, int currentIndex) {
        boolean isBefore = i < currentIndex;
        boolean isFirst = i == 0;
        boolean isCurrent = i == currentIndex;
        int cellColor = getCellColor(isBefore ? currentIndex : i);
        CellBackground cellBackground = new CellBackground();
        int leftIndex = (isBefore || isCurrent) ? currentIndex : isFirst ? 0 : i - 1;
        int leftColor = getCellColor(leftIndex);
        if (leftColor == cellColor) {
            cellBackground.leftColor = cellColor;
            cellBackground.leftImage = R.drawable.sky_opaque;
        } else {
            cellBackground.leftImage = R.drawable.sky_opaque;
            cellBackground.leftColor = leftColor;
        }
        cellBackground.rightColor = cellColor;
        cellBackground.rightImage = R.drawable.sky_opaque;
        return cellBackground;
    }

    /**
     * The right neighbor is the cell itself for the last cell, currentIndex for past cells, and i
     * + 1 otherwise. Gradient images are set only where a neighbor's color differs; otherwise that
     * side's fields stay -1.
     */
    private CellBackground getForegroundImages(int i, int currentIndex) {
        boolean isBefore = i < currentIndex;
        boolean isFirst = i == 0;
        boolean isLast = i == this.cells.length - 1;
        boolean isCurrent = i == currentIndex;
        int cellColor = getCellColor(isBefore ? currentIndex : i);
        CellBackground cellBackground = new CellBackground();
        int leftIndex = (isBefore || isCurrent) ? currentIndex : isFirst ? 0 : i - 1;
        int leftColor = getCellColor(leftIndex);
        int rightIndex = currentIndex;
        if (isLast) {
            rightIndex = this.cells.length - 1;
        } else if (!isBefore) {
            rightIndex = i + 1;
        }
        int rightColor = getCellColor(rightIndex);
        if (leftColor != cellColor) {
            cellBackground.leftColor = cellColor;
            cellBackground.leftImage = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (rightColor != cellColor) {
            cellBackground.rightColor = rightColor;
            cellBackground.rightImage = R.drawable.sky_trasp_semi_transp_gradient;
        }
        return cellBackground;
    }

    /**
     * With an image background, cells on days other than today, excluding currentIndex, move alpha
     * 0.2 toward the middle. Example: 0.7 becomes 0.5 and 0.5 becomes 0.7. On other days
     * currentIndex is -1, so every cell shifts.
     */
    protected void updateCellBackground(RemoteViews remoteViews, int viewId, int index, boolean highlight) {
        if (this.settings.useImageBackground) {
            float alpha = this.settings.alpha;
            if (!(index == this.currentIndex || this.moment.isLocalDayCached())) {
                if (alpha > 0.6f) {
                    alpha -= 0.2f;
                } else {
                    alpha += 0.2f;
                }
            }
            int color = this.settings.cellBackgroundColor.intValue();
            // A highlighted cell overrides both alpha and color with fixed values.
            if (highlight) {
                alpha = 0.8f;
                color = 1146545;
            }
            // Example: alpha 0.8 gives (int) 204.0 = 204.
            remoteViews.setInt(viewId, "setAlpha", (int) (alpha * 255.0f));
            // ORing with -16777216 sets the top byte to all ones, so the tint is fully opaque.
            remoteViews.setInt(viewId, "setColorFilter", color | -16777216);
            // Only the first and last cells take rounded-corner images; middle cells use the plain
            // rectangle.
            if (this.settings.roundedCorners && index == 0) {
                remoteViews.setImageViewResource(viewId, R.drawable.widget_rect_background_left_bottom_rounded);
                return;
            } else if (this.settings.roundedCorners && index == this.cells.length - 1) {
                remoteViews.setImageViewResource(viewId, R.drawable.widget_rect_background_right_bottom_rounded);
                return;
            } else {
                remoteViews.setImageViewResource(viewId, R.drawable.widget_rect_background);
                return;
            }
        }
        // Without an image background, the configured color, if any, is applied to the container
        // views instead.
        if (this.settings.cellBackgroundColor != null) {
            remoteViews.setInt(R.id.day_container, "setBackgroundColor", this.settings.cellBackgroundColor.intValue());
            RemoteViewsHelper.setBackgroundColor(remoteViews, R.id.cell_root, this.settings.cellBackgroundColor.intValue());
        }
    }

    private String formatTemperature(float temperature) {
        // A unit system without its own degree sign gets "°" appended.
        String text = UnitFormatter.getInstance().formatValue("temperature", temperature, false);
        if (!UnitFormatter.getInstance().getUnitSystem().hasDegreeSign()) {
            text = text + "°";
        }
        return text;
    }

    /**
     * Formats a time at the given hour offset from today's start. In 24-hour format, hour 24 is
     * forced to "24:00". In 12-hour format, whole hours before noon get hour plus am/pm, and noon
     * or later gets hour plus ":00".
     */
    private String formatTime(float hour) {
        TimeFormat timeFormat = Engine.getInstance().getTimeFormat();
        long dayStartAtOffset = TimeUtils.dayStartAtOffset(TimeUtils.getLocalTimeNow(), hour);
        String formatSeconds = timeFormat.formatSeconds(dayStartAtOffset, false, true);
        if (timeFormat.is24Hour()) {
            if (hour == 24.0f) {
                formatSeconds = "24:00";
            }
        } else {
            int hourOfDay = TimeUtils.getHour(dayStartAtOffset);
            if (TimeUtils.getMinute(dayStartAtOffset) == 0) {
                formatSeconds = timeFormat.formatHour(dayStartAtOffset);
                if (hourOfDay < 12) {
                    formatSeconds = formatSeconds + " " + timeFormat.formatAmPm(dayStartAtOffset);
                } else {
                    formatSeconds = formatSeconds + ":00";
                }
            }
        }
        return formatSeconds;
    }

    public Context getContext() {
        return this.context;
    }

    private int getIconId(String weatherId, boolean night) {
        return weatherId == null ? -1 : this.iconPicker.convertForDayTime(weatherId, night);
    }

    /**
     * Dividing by 25 keeps hour 24 inside the array. Example: 24 / 25 * 9 = 8.64, which truncates
     * to 8, the last index of 9 cells.
     */
    private int getIndexForHour(float hour) {
        return (int) ((hour / 25.0f) * this.cells.length);
    }

    // Today: cells from the current 3-hour slot (before 8:00) or every 2 hours from 8:00; other days: 9 cells over 24 hours
    private void updateCells() {
        int startHour = 8;
        int step = 3;
        this.currentIndex = -1;
        long localTime = TimeUtils.getLocalTimeAt(this.moment.getTimeZone());
        long hour = TimeUtils.getHour(localTime);
        int count;
        if (this.moment.isLocalDayCached()) {
            if (((int) hour) <= 8) {
                startHour = ((int) hour) / 3 * 3;
            } else {
                step = 2;
            }
            // Example at 5:00: startHour 3, step 3, so count = 21 / 3 + 1 = 8. At 14:00: startHour
            // 8, step 2, so count = 16 / 2 + 1 = 9.
            count = (24 - startHour) / step + 1;
            this.currentIndex = 0;
            if (hour > 8) {
                // Example at 14:30: (14.5 − 8) / 2 = 3.25, so currentIndex is 3, the 14:00 cell.
                this.currentIndex = (int) ((TimeUtils.getRealHour(localTime) - 8.0f) / step);
            }
        } else {
            count = 9;
        }
        this.cells = new Cell[count];
        for (int index = 0; index < count; index++) {
            Cell cell = new Cell(index, count);
            float firstHour = 0.0f;
            float span;
            if (this.moment.isLocalDayCached()) {
                span = 16.0f;
                if (hour <= 8) {
                    firstHour = ((int) hour) / step * step;
                    span = 24.0f - firstHour;
                } else {
                    firstHour = 8.0f;
                }
            } else {
                span = 24.0f;
            }
            cell.hour = firstHour;
            // Cells are spread evenly from firstHour to 24. Example at 5:00: 3 + 21 × i / 7 gives
            // 3, 6, …, 24. On other days: 24 × i / 8 gives 0, 3, …, 24.
            cell.hour += span * index / (count - 1);
            this.cells[index] = cell;
        }
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    /**
     * One slot of the row. hour is a local hour from 0 to 24 and becomes fractional when rain
     * moves the cell. color holds an icon id, or -1 when there is none.
     */
    private static class Cell {
        public MomentWeather weather;
        public boolean hasPrecipitation;
        public RemoteViews views;
        public int index = 0;
        public int color = -1;
        public float temperature = Float.NaN;
        public float hour = 0.0f;
        public String label = "";

        public Cell(int index, int count) {
            this.index = index;
            reset(count);
        }

        /**
         * Clears color to -1 (no icon), temperature to NaN and label to empty.
         */
        public void reset(int count) {
            this.color = -1;
            this.temperature = Float.NaN;
            this.label = "";
        }
    }

    /**
     * Image ids and tint colors for the two halves of a cell; -1 marks a side that was not set.
     */
    private static class CellBackground {
        public int leftColor = -1;
        public int leftImage = -1;
        public int rightColor = -1;
        public int rightImage = -1;
    }
}
