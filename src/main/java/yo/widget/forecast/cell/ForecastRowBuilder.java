/*
 * Fills a container's time bar with forecast cells for one location and moment. buildCells first
 * computes the layout: cell count, hour step, first hour and each cell's GMT timestamp. It also
 * works out daySegmentStart, from which cells show data, and the current index. Then, per cell, it
 * sets style, content, icon and an optional details click intent. Settings, data, container and
 * provider come through setters and must be set before buildCells. Cells are appended to the
 * container without clearing it, so a rebuild needs clearCells first.
 */
package yo.widget.forecast.cell;

import java.util.ArrayList;
import java.util.List;

import app.R;

import rs.lib.Engine;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.geo.GeoPoint;
import rs.lib.astro.AstroPoint;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitFormatter;

import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

import yo.widget.WidgetIcons;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.color.ColorAdjuster;

public class ForecastRowBuilder {

    private ForecastContainer container;

    private List<CellInfo> cells;
    /**
     * Default icon id for the settings' icon set, added to every converted weather icon id.
     */
    private int iconOffset;
    private boolean showPlaceholder = false;
    private long firstCellHour;
    private int cellCount;
    private long startTime;
    private ForecastData forecastData;
    /**
     * Start position in cells list.
     */
    private int daySegmentStart;
    private boolean showDetails;
    /**
     * -1 unless the moment has no day part and is not live.
     */
    private int currentIndex;
    private PendingIntentFactory detailsProvider;
    private final Moment moment;
    private final Location location;
    private final WeatherIconPicker iconPicker;
    private boolean useDarkTheme;
    private CellSettings settings;
    private final SunMoonStateComputer sunCalculator;

    public ForecastRowBuilder(Moment moment, Location location) {
        this.moment = moment;
        this.location = location;
        iconPicker = new WeatherIconPicker();
        sunCalculator = new SunMoonStateComputer();
    }

    public void setContainer(ForecastContainer container) {
        this.container = container;
    }

    public void setData(ForecastData data) {
        forecastData = data;
    }

    /**
     * Now is the moment's current local time; it fixes the day whose hours the cells cover.
     */
    public void buildCells() {
        iconOffset = WidgetIcons.getDefaultIconId(settings.iconSet);
        long now = moment.getCurrentLocalTime();
        startTime = now;
        computeLayout();

        List<DayCell2> dayCells = new ArrayList<DayCell2>(forecastData.timeCellCount);

        for(int i = 0; i < cellCount; i++) {
            DayCell2 dayCell = new DayCell2();
            fillStyle(i, dayCell);
            fillContent(i, dayCell);
            // Details are added only when showDetails is set and only from daySegmentStart onward.
            if (i >= daySegmentStart && showDetails) {
                fillDetails(dayCell, i);
            }

            dayCells.add(dayCell);
            container.addTimeBarCell(dayCell);
        }
    }

    /**
     * Default: cells are spread evenly over 24 hours, for example 9 cells give a 3-hour step. A
     * cached local day replaces this with a morning layout before 8 or a layout from 8 onward.
     */
    private void computeLayout() {
        cellCount = forecastData.timeCellCount;
        int layoutStep = 24 / (cellCount - 1);
        firstCellHour = layoutStep;
        long localTime = TimeUtils.getLocalTimeAt(location.getInfo().getTimeZone());
        int localHour = TimeUtils.getHour(localTime);
        // Example: real hour 4.5, 9 cells allowed. localHour 4 is not a multiple of 3.
        // firstCellHour becomes round(4.5 + (1 - 0.5) * 3) = 6 and cellCount (24 - 6) / 3 + 2 = 8.
        // That fits, so the step stays 3.
        if (moment.isLocalDayCached() && localHour < 8) {
            float realHour = TimeUtils.getRealHour(localTime);
            layoutStep = 3;
            firstCellHour = localHour + 3;

            cellCount = (int)(24 - firstCellHour) / layoutStep + 2;
            if (localHour % layoutStep != 0) {
                firstCellHour = Math.round(realHour + (1f - (realHour / 3 - (int)(realHour / 3))) * 3);
                cellCount = (int)(24 - firstCellHour) / layoutStep + 2;
                // If the 3-hour grid needs more cells than the data allows, it moves to a 4-hour
                // grid aligned the same way.
                if (cellCount > forecastData.timeCellCount) {
                    firstCellHour = Math.round(realHour + (1f - (realHour / 4 - (int)(realHour / 4))) * 4);
                    cellCount = (int)(24 - firstCellHour) / 4 + 2;
                    layoutStep = 4;
                } else {
                    layoutStep = 3;
                }
            }
        }
        else if (moment.isLocalDayCached() && localHour >= 8) {
            // From 8 onward: nine 2-hour cells, or five 4-hour cells when the data allows fewer
            // than 9.
            layoutStep = 2;
            cellCount = 9;
            if (9 > forecastData.timeCellCount) {
                layoutStep = 4;
                cellCount = 5;
            }

            firstCellHour = nextAlignedHour(localHour, layoutStep);
        }


        // Timestamps depend on cellCount and firstCellHour, so they are built only after both are
        // final.
        cells = new ArrayList<>(cellCount);
        for(int i = 0; i < cellCount; i++) {
            CellInfo cellInfo = new CellInfo();
            cellInfo.timestamp = hourTimestamp(i);
            cells.add(cellInfo);
        }

        daySegmentStart = -1;
        if (moment.isLocalDayCached()) {
            long tt = TimeUtils.getLocalTimeAt(moment.getTimeZone());
            int h = TimeUtils.getHour(tt);
            daySegmentStart = 0;
            if (h >= 8) {
                // Example: real hour 13.5 with step 2 gives (13.5 - 8) / 2 = 2.75, truncated to 2.
                daySegmentStart = (int)((TimeUtils.getRealHour(tt) - 8f) / layoutStep);
            }
        }

        currentIndex = -1;
        boolean dayMode = moment.getDayPart() == null && !moment.isLive();
        if (dayMode) {
            currentIndex = indexForHour(TimeUtils.getRealHour(startTime));
        }
    }

    /**
     * Returns the first hour after the given one that is a multiple of the step, for example 10
     * with step 2 gives 12. The loop stops after 24 at the latest.
     */
    private long nextAlignedHour(long hour, int i) {
        hour += 1;
        while(hour %i != 0 && hour <= 24) {
            hour++;
        }
        return hour;
    }

    /**
     * Cells up to daySegmentStart pass a switch time of 0. Later cells pass their local timestamp,
     * which may already have moved to a precipitation start. The last cell is moved to 23.983334
     * hours, just before midnight.
     */
    private void fillDetails(DayCell2 cell, int i) {
        CellInfo cellInfo = null;
        long switchTime = 0;

        if (i > daySegmentStart) {
            cellInfo = cells.get(i);
            switchTime = cellInfo.timestamp;
            switchTime = TimeUtils.gmtToLocal(switchTime, location.getInfo().getTimeZone());
            if (i == cellCount - 1) {
                switchTime = TimeUtils.dayStartAtOffset(switchTime, 23.983334f);
            }
        }
        // The segment start cell is selected only when no current index exists.
        boolean selected = i == daySegmentStart && currentIndex == -1 || i == currentIndex;
        if (detailsProvider != null) {
            cell.clickIntent = detailsProvider.createPendingIntent(i, selected, location.getInfo(), switchTime);
        }
    }

    private void fillStyle(int i, DayCell2 cell) {
        cell.fadeEnabled = forecastData.fadeEnabled;
        boolean day = i > daySegmentStart;
        // The current cell gets a fixed highlight colour and 0.8 alpha instead of the adjusted
        // theme colours.
        boolean currentCell = day && currentIndex == i;

        ColorAdjuster.ColorState colorState = ColorAdjuster.adjust(settings, useDarkTheme);
        cell.alpha = colorState.alpha;
        cell.backgroundColor = colorState.color;
        if (currentCell) {
            cell.alpha = 0.8f;
            cell.backgroundColor = 0x117EB1;
        }
        int bgResourceId = R.drawable.widget_rect_background;
        // With rounded corners, only the first and last cells get the bottom-rounded backgrounds.
        if (settings.roundedCorners && i == 0) {
            bgResourceId = R.drawable.widget_rect_background_left_bottom_rounded;
        }
        else if (settings.roundedCorners && i == cellCount - 1) {
            bgResourceId = R.drawable.widget_rect_background_right_bottom_rounded;
        }
        cell.backgroundResId = bgResourceId;
        cell.setLayoutId(forecastData.timeCellLayoutId);
        cell.textColor2 = settings.textColor;
        cell.iconName = settings.iconSet;
    }

    private void fillContent(int i, DayCell2 cell) {
        // Cells before daySegmentStart get no label, temperature or icon.
        boolean day = i >= daySegmentStart;
        if (!day) return;

        CharSequence label = labelForIndex(i);
        cell.timeText = label;

        // Inner forecast cells only: if the chosen interval is rain or hail and starts after the
        // cell time, the label and the stored timestamp move to that start. Later lookups for this
        // cell (icon, sun position, details) then use the new time.
        if (i > daySegmentStart && i != cellCount - 1) {
            CellInfo cellInfo = this.cells.get(i);
            long time = cellInfo.timestamp;
            WeatherInterval interval = findInterval(i);
            if (interval != null) {
                MomentWeather weather = interval.getWeather();
                boolean rainOrHail = weather.sky.precipitation.isRain() || weather.sky.precipitation.isHail();
                if (rainOrHail) {
                    long start = interval.getStart();
                    if (start > time) {
                        time = start;
                        label = formatTime(TimeUtils.getRealHour(TimeUtils.gmtToLocal(time, location.getInfo().getTimeZone())));
                        cell.timeText = label;
                        cellInfo.timestamp = start;
                    }
                }
            }
        }

        // the temperature is looked up after the cell time may have moved to the precipitation start
        cell.temperatureText = getTemperatureText(i);

        fillIcon(cell, i);
    }

    private void fillIcon(DayCell2 cell, int i) {
        // The segment start cell of a cached local day shows the current weather rather than a
        // forecast interval.
        boolean current = i == daySegmentStart;
        boolean day = i >= daySegmentStart;
        if (!day) {
            return;
        }

        boolean sunDown = isSunDown(i);

        String iconId;
        if (moment.isLocalDayCached() && current) {
            //use actual weather
            iconId = iconPicker.pickWeatherId(location.weather.current.weather);
        } else {
            WeatherInterval interval = findInterval(i);
            // No interval in the cell's window leaves the cell's icon field unset.
            if (interval == null) return;
            iconId = iconPicker.pickWeatherId(interval.getWeather());
        }

        if (iconId != null) {
            cell.precipitationLevel = getIconId(iconId, sunDown) + iconOffset;
        }
    }

    private WeatherInterval findInterval(int i) {
        ForecastWeather forecastWeather = location.weather.forecast;
        // The window runs from this cell's timestamp to 15 minutes before the next cell's. For the
        // last cell it is the first hour of the next local day, in GMT.
        long rs = cells.get(i).timestamp;
        boolean last = i == cellCount - 1;
        if (last) {
            rs = TimeUtils.localToGmt(TimeUtils.floorToDay(startTime) + 86400000L, location.getInfo().getTimeZone());
        }

        long re = rs + 3600000L;
        if (!last) {
            re = cells.get(i + 1).timestamp - 900000L;
        }
        List<WeatherInterval> intervals = forecastWeather.findForecastIntervals(rs, re);
        if (intervals.isEmpty()) {
            return null;
        }
        // When several intervals overlap the window, Cwf picks one by priority and intensity.
        WeatherInterval interval =
                Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals);

        return interval;
    }

    private boolean isSunDown(int index) {
        LocationInfo info = location.getInfo();
        long time = cells.get(index).timestamp;
        sunCalculator.setTime(time);
        GeoPoint earthPosition = info.getEarthPosition();
        AstroPoint position = sunCalculator.getSunPosition(earthPosition);
        // Night is a negative solar elevation at the cell's timestamp for the location's earth
        // position.
        return position.elevation < 0;
    }

    private int getIconId(String iconId, boolean sunDown) {
        if (iconId == null) return -1;
        return iconPicker.convertForDayTime(iconId, sunDown);
    }

    private String getTemperatureText(int i) {
        // The current cell of a cached day uses live weather, blanked once expired. Other cells,
        // from daySegmentStart on or all cells when the day is not cached, read the forecast
        // temperature at the cell's GMT time.
        boolean allowActualWeather = moment.isLocalDayCached() && i == daySegmentStart;
        float temperature = Float.NaN;
        if (allowActualWeather) {
            temperature = location.weather.current.weather.temperature.value;
            if (location.weather.current.weather.isExpired()) {
                temperature = Float.NaN;
            }
        }
        else if (!moment.isLocalDayCached() || i >= daySegmentStart) {
            ForecastWeather forecastWeather = location.weather.forecast;
            long time = cells.get(i).timestamp;
            temperature = forecastWeather.findTemperatureForGmt(time);
        }
        // A NaN temperature yields a null text.
        if (Float.isNaN(temperature)) return null;
        if (showPlaceholder) {
            return "+25";
        }

        return formatTemperature(temperature);
    }

    private String formatTemperature(float temperature) {
        UnitFormatter formatter = UnitFormatter.getInstance();
        String text = formatter.formatValue("temperature", temperature, false);
        boolean symbolIncluded = UnitFormatter.getInstance().getUnitSystem().hasDegreeSign();
        // Adds a degree sign only when the unit system's format lacks one.
        if (!symbolIncluded) text += "\u00B0";
        return text;
    }

    private int indexForHour(float hour) {
        // 23.983334 hours is 23:59, so times from there map to the last cell.
        if (hour >= 23.983334f) return cellCount - 1;
        boolean dayView = moment.isLocalDayCached();

        int result;

        if (dayView) {
            // Day view maps the hour linearly between firstCellHour and 24 onto the remaining
            // cells. After 8 it starts counting past daySegmentStart.
            if (hour < firstCellHour && firstCellHour <= 8) return 0;
            float right = 24 - firstCellHour;
            float t = (hour - firstCellHour) / right;
            int start = 1;
            if (hour > 8) {
                start = daySegmentStart + 1;
            }
            result = start + (int)(t * (cells.size() - 1 - start));
        }
        else {
            // Example: hour 13.5 with 9 cells gives (13.5 / 24) * 8 = 4.5, truncated to 4.
            result = (int)((hour / 24) * (cellCount - 1));
        }

        return result;
    }

    private long hourTimestamp(int i) {
        float timeZone = location.getInfo().getTimeZone();
        long lst = TimeUtils.floorToDay(startTime);
        float hour = hourForIndex(i, cellCount);
        // Takes the local day start of startTime plus the cell's hour (23.99 for the last cell),
        // then converts to GMT.
        lst = TimeUtils.dayStartAtOffset(lst, i == cellCount - 1 ? 23.99f : hour);
        return TimeUtils.localToGmt(lst, timeZone);
    }

    private float hourForIndex(int i, int cellCount) {
        if (!moment.isLocalDayCached()) {
            // Example: 9 cells over the full day put cell 3 at 3 / 8 * 24 = 9 hours.
            return ((float)i / (cellCount - 1)) * 24;
        }

        long localTime = TimeUtils.getLocalTimeAt(location.getInfo().getTimeZone());
        int hour = TimeUtils.getHour(localTime);
        if (hour >= 8) {
            // From 8 onward, cells span 8 to 24: with 9 cells, cell 2 sits at 8 + 2 / 8 * 16 = 12.
            return 8f + (i / (cellCount - 1f)) * (24 - 8);
        } else {
            // Before 8, cell 1 sits at firstCellHour, and cell 0 lies one step earlier. Example:
            // firstCellHour 6 and 8 cells give 3 for cell 0, 6 for cell 1 and 24 for cell 7.
            return firstCellHour + ((i - 1) / (float)(cellCount - 2)) * (24 - firstCellHour);
        }
    }

    private CharSequence labelForIndex(int i) {
        String time;
        if (i < daySegmentStart && i > 0) {
            time = "";
        }
        else if (i == daySegmentStart) {
            // The segment start cell shows a dot instead of a time.
            time = "\u25CF"; //●
        }
        else if (i == 0 && i < daySegmentStart) {
            time = "";
        }
        else {
            long gmtTime = cells.get(i).timestamp;
            float hour = TimeUtils.getRealHour(TimeUtils.gmtToLocal(gmtTime, location.getInfo().getTimeZone()));
            // The last cell is labelled 24 rather than its 23.99-hour timestamp.
            if (i == cellCount - 1) hour = 24;
            time = formatTime(hour);
        }

        return time;
    }

    private String formatTime(float hour) {
        Engine engine = Engine.getInstance();
        TimeFormat timeFormat = engine.getTimeFormat();
        long ltm = TimeUtils.getLocalTimeNow();
        // The hour is placed on today's local date only so it can be formatted.
        long lst = TimeUtils.dayStartAtOffset(ltm, hour);
        String time = timeFormat.formatSeconds(lst, false, true);
        if (!timeFormat.is24Hour()) {
            int lstHour = TimeUtils.getHour(lst);
            // In 12-hour format, midnight is shown as the hour plus the am/pm marker.
            if (TimeUtils.getHour(lst) == 0) {
                time = timeFormat.formatHour(lst);
                boolean morning = lstHour < 12;
                if (morning) {
                    time += " " + timeFormat.formatAmPm(lst);
                } else {
                    time += ":00";
                }
            }
        } else if (hour == 24) {
            time = "24:00";
        }
        return time;
    }

    public void setSettings(CellSettings settings) {
        this.settings = settings;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public void setDetailsProvider(PendingIntentFactory provider) {
        detailsProvider = provider;
    }

    public void setUseDarkTheme(boolean useDarkTheme) {
        this.useDarkTheme = useDarkTheme;
    }
}
