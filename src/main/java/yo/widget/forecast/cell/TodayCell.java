/*
 * Builds the RemoteViews for the first forecast cell, which shows today. When showLocation is set
 * (bindCellStyle sets it when the time row is shown), bindLiveCell shows the translated "Today"
 * label, the location name and the date. Otherwise fillDay shows the label, the temperature and
 * the weather icon, with text shrunk on short widgets. In both modes the background is then
 * applied, clickIntent is attached when present, and a selected cell gets dayColor behind its day
 * view.
 */
package yo.widget.forecast.cell;

import android.view.View;
import android.widget.RemoteViews;

import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.locale.LocaleManager;
import app.R;
import yo.widget.WidgetIcons;
import yo.widget.remote.RemoteViewsHelper;

public class TodayCell extends DayCell {

    private boolean showDate;
    private boolean showLocation;
    private String locationName;
    
    @Override
    public RemoteViews buildViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        if (showLocation) {
            bindLiveCell(rv);
        } else {
            fillDay(rv);
        }

        applyBackground(rv, selected);

        // The click target is day_container and only a non-null intent is attached, so a cell
        // built without interaction has no click action.
        if (clickIntent != null) {
            rv.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }

        if (selected) {
            RemoteViewsHelper.setBackgroundColor(rv, R.id.day, dayColor);
        }
        return rv;
    }

    protected void fillDay(RemoteViews rv) {
        String name = "Today";
        // Here heightPx holds the widget height and largeHeightDp holds a dp threshold, both set
        // by bindCellStyle. Below the threshold the text sizes are reduced.
        boolean isLargeHeight = heightPx >= ViewMatrixUtil.dpToPx(context, largeHeightDp);
        String translatedName =  LocaleManager.translate(name);
        rv.setTextViewText(R.id.today_name, translatedName);
        if (!isLargeHeight) {
            RemoteViewsHelper.setTextSize(rv, R.id.today_name, dayNameTextSize);
        }
        rv.setViewVisibility(R.id.today_name, View.VISIBLE);
        applyTextColor(rv, R.id.today_name);

        rv.setViewVisibility(R.id.day_name, View.GONE);

        rv.setTextViewText(R.id.day_temperature, temperatureText);
        // Temperature text uses textColor directly, while the label goes through applyTextColor.
        rv.setTextColor(R.id.day_temperature, textColor);
        rv.setViewVisibility(R.id.day_temperature, View.VISIBLE);
        if (!isLargeHeight) RemoteViewsHelper.setTextSize(rv, R.id.day_temperature, temperatureTextSize);
            
        // visible is cleared by bindTemperature for missing or expired weather. The icon then
        // becomes INVISIBLE and keeps its space.
        int vis = visible ? View.VISIBLE : View.INVISIBLE;
        rv.setViewVisibility(R.id.day_weather_icon, vis);
        if (vis == View.VISIBLE) {
            // The icon id is the icon set's default id plus the picked iconIndex.
            WidgetIcons.applyIconStyle(rv, R.id.day_weather_icon, iconName, WidgetIcons.getDefaultIconId(iconName) + iconIndex);
        }

    }

    private void bindLiveCell(RemoteViews rv) {
        rv.setTextViewText(R.id.today_name, LocaleManager.translate("Today"));
        rv.setViewVisibility(R.id.today_name, View.VISIBLE);

        rv.setTextViewText(R.id.location_name, locationName);
        // This method runs only when showLocation is true, so the location name is always made
        // visible here.
        rv.setViewVisibility(R.id.location_name, showLocation ? View.VISIBLE : View.GONE);
        
        rv.setViewVisibility(R.id.today_date, showDate ? View.VISIBLE : View.GONE);
        if (showDate) {
            // dayName holds the text that bindCell set from formatTime of the moment's day.
            rv.setTextViewText(R.id.today_date, dayName);
            applyTextColor(rv, R.id.today_date);
        }

        rv.setTextColor(R.id.location_name, textColor);
        rv.setTextColor(R.id.today_name, textColor);
    }

    public void setShowDate(boolean v) {
        this.showDate = v;
    }

    public void setShowLocation(boolean v) {
        this.showLocation = v;
    }

    public void setLocationName(String t) {
        this.locationName = t;
    }
}
