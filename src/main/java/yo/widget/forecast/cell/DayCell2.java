/*
 * Builds the RemoteViews for one forecast cell from its public fields. buildViews inflates
 * layoutId and runs four binders in turn: the time label, the temperature, the precipitation icon,
 * and the cell's alpha, tint and background image. It then attaches clickIntent and
 * cellBackgroundColor to the cell view, so every field should be assigned before buildViews is
 * called.
 */
package yo.widget.forecast.cell;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.R;
import yo.widget.WidgetIcons;
import yo.widget.remote.RemoteViewsHelper;

public class DayCell2 extends ForecastCell {

    public CharSequence temperatureText;// temperature 
    
    public int backgroundResId;
    public String iconName;//icon style name
    public int precipitationLevel;
    public Integer textColor2;
    public PendingIntent clickIntent;

    public CharSequence timeText;// time or day name
    public boolean fadeEnabled;
    public int cellBackgroundColor;
    
    @Override
    public RemoteViews buildViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

        bindTime(rv);
        bindTemperature(rv);
        bindPrecipitation(rv);
        bindAlphaAndIcon(rv);

        rv.setOnClickPendingIntent(R.id.cell, clickIntent);

        RemoteViewsHelper.setBackgroundColor(rv, R.id.cell, cellBackgroundColor);
        return rv;
    }

    private void bindTime(RemoteViews rv) {
        // An empty time text removes the label from the layout with GONE; a null text fails the
        // equals test and stays VISIBLE.
        int visibility = "".equals(timeText) ? View.GONE : View.VISIBLE;
        rv.setViewVisibility(R.id.time, visibility);
        rv.setTextViewText(R.id.time, timeText);
        if (textColor2 != null) {
            // The time label is drawn at half opacity (128 of 255) unless the fade case below
            // raises it.
            int textAlpha = 128;
            if (fadeEnabled && alpha <= 0.4f) {
                // on transparent background, make over elements opaque
                textAlpha = Math.round(0xFF * Math.min(1f - alpha, 0.9f));
            }
            // Keeps the RGB of textColor2 and replaces its alpha byte, because & and << bind
            // tighter than |. For example, alpha 0.2 gives round(255 × min(0.8, 0.9)) = 204, so
            // the result is textColor2's RGB with alpha 0xCC.
            rv.setTextColor(R.id.time, 0xFFFFFF & textColor2 | textAlpha  << 24);
        }
    }

    private void bindTemperature(RemoteViews rv) {
        boolean hasTemperature = temperatureText != null;
        if (hasTemperature) {
            rv.setTextViewText(R.id.t, temperatureText);
            if (textColor2 != null) {
                rv.setTextColor(R.id.t, textColor2);
            }
            rv.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space, so the other cells do not shift when one has no
            // temperature.
            rv.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private void bindPrecipitation(RemoteViews rv) {
        boolean hasPrecipitation = precipitationLevel > 0;
        rv.setViewVisibility(R.id.i, hasPrecipitation ? View.VISIBLE : View.INVISIBLE);
        if (hasPrecipitation) {
            // The precipitation level itself is passed as the icon argument, so the icon is chosen
            // by level.
            WidgetIcons.applyIconStyle(rv, R.id.i, iconName, precipitationLevel);
        }
    }

    protected void bindAlphaAndIcon(RemoteViews r) {
        // Converts the fractional alpha to 0..255 by truncation; for example 0.5 gives 127.
        r.setInt(R.id.cell, "setAlpha", (int)(0xFF * alpha));
        // OR-ing 0xFF000000 forces the tint opaque, so transparency comes only from setAlpha
        // above.
        r.setInt(R.id.cell, "setColorFilter", backgroundColor | 0xFF000000);

        r.setImageViewResource( R.id.cell, backgroundResId );
    }
}
