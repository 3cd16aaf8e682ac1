/*
 * Renders one forecast day as remote views. The name, temperature and icon come first, then the
 * background, an optional click intent and, for the selected cell, a day tint. Setters on the cell
 * and fields of the base class (context, layout id, colours, alpha, image) hold all state. So the
 * setters must run before buildViews, which reads them once per call.
 */
package yo.widget.forecast.cell;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.R;

import rs.lib.android.util.ViewMatrixUtil;

import yo.widget.WidgetIcons;
import yo.widget.remote.RemoteViewsHelper;

public class DayCell extends ForecastCell {

    protected boolean selected;
    protected int heightPx;
    /**
     * Starts at -1, so text sizes stay unapplied until a real threshold is set.
     */
    protected int largeHeightDp;
    protected boolean imageMode;
    protected int dayColor;
    private int highlightColor;
    private boolean extraFlag;
    private boolean secondFlag;
    protected PendingIntent clickIntent;
    public String iconName;
    public int iconIndex;
    public boolean visible = true;
    protected CharSequence temperatureText;
    protected int temperatureTextSize = 12;
    protected int dayNameTextSize = 10;
    protected CharSequence dayName;
    private boolean useHighlight;

    public DayCell() {
        super();
        heightPx = 0;
        largeHeightDp = -1;
    }

    @Override
    public RemoteViews buildViews() {
        // Inflates the layout id from the base class, so setLayoutId must be called first.
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        fillDay(rv);
        applyBackground(rv, selected);

        // Without an intent the container gets no click handler.
        if (clickIntent != null) {
            rv.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }
        // The tint runs after applyBackground, so a selected cell's day view ends up with dayColor
        // over the background setup.
        if (selected) {
            RemoteViewsHelper.applyTint(rv, R.id.day, dayColor);
        }
        return rv;
    }


    private void fillDay(RemoteViews rv) {
        // Text sizes are applied only for heights below largeHeightDp; other cells keep the
        // layout's own sizes.
        boolean labelMode = heightPx < ViewMatrixUtil.dpToPx(context, largeHeightDp);

        applyTextColor(rv, R.id.day_name);
        rv.setTextViewText(R.id.day_name, dayName);
        if (labelMode) RemoteViewsHelper.setTextSize(rv, R.id.day_name, dayNameTextSize);

        rv.setTextViewText(R.id.day_temperature, temperatureText);
        rv.setTextColor(R.id.day_temperature, textColor);
        rv.setViewVisibility(R.id.day_temperature, View.VISIBLE);
        if (labelMode) RemoteViewsHelper.setTextSize(rv, R.id.day_temperature, temperatureTextSize);

        // Invisible rather than gone, so the icon slot keeps its space in the row.
        int iconVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        rv.setViewVisibility(R.id.day_weather_icon, iconVisibility);
        if (iconVisibility == View.VISIBLE) {
            String name = iconName;
            // The drawable id is the icon set's default id offset by iconIndex; the style is
            // applied only when the icon is visible.
            WidgetIcons.applyIconStyle(rv, R.id.day_weather_icon, name, WidgetIcons.getDefaultIconId(name) + iconIndex);
        }

    }

    /**
     * With useHighlight set, the highlight colour replaces textColor for this view.
     */
    protected void applyTextColor(RemoteViews rv, int viewId) {
        int color = textColor;
        rv.setTextColor(viewId, useHighlight ? Integer.valueOf(highlightColor) : color);
    }

    /**
     * Image mode scales alpha by 255 into an int. It also ORs an opaque alpha byte into the colour
     * filter, so the filter ignores any alpha in backgroundColor. Otherwise the container is
     * tinted instead.
     */
    protected void applyBackground(RemoteViews rv, boolean selected) {
        if (imageMode) {
            RemoteViewsHelper.setImageAlpha(rv, R.id.day, (int) (alpha * 255));
            RemoteViewsHelper.setColorFilter(rv, R.id.day, 0xff000000 | backgroundColor);
            rv.setImageViewResource(R.id.day, imageResource);
        }
        else {
            RemoteViewsHelper.applyTint(rv, R.id.day_container, backgroundColor);
        }
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setHeightPx(int value) {
        heightPx = value;
    }

    public void setLargeHeightDp(int value) {
        largeHeightDp = value;
    }

    public void setImageMode(boolean value) {
        imageMode = value;
    }

    public void setDayColor(int value) {
        dayColor = value;
    }

    public void setHighlightColor(int value) {
        highlightColor = value;
    }

    public void setExtraFlag(boolean value) {
        extraFlag = value;
    }

    public void setSecondFlag(boolean value) {
        secondFlag = value;
    }

    public void setClickIntent(PendingIntent clickIntent) {
        this.clickIntent = clickIntent;
    }

    public void setTemperatureText(CharSequence text) {
        temperatureText = text;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setDayName(CharSequence dayName) {
        this.dayName = dayName;
    }

    public void setUseHighlight(boolean useHighlight) {
        this.useHighlight = useHighlight;
    }
}
