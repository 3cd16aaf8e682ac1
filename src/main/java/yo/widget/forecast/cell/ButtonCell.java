/*
 * Builds the remote views for a forecast button cell. It uses the day-cell background without the
 * selected state, then lets an optional decorator adjust the inflated views before they are
 * returned.
 */
package yo.widget.forecast.cell;

import android.widget.RemoteViews;

import app.R;

import yo.widget.forecast.ForecastDecorator;

public class ButtonCell extends DayCell {

    private ForecastDecorator decorator;

    /**
     * Inflates the buttons layout and applies the unselected background. The decorator, when one
     * is set, gets the views last, so its changes override the background.
     */
    @Override
    public RemoteViews buildViews() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.forecast_buttons_cell_layout);
        applyBackground(remoteViews, false);
        if (decorator != null) {
            decorator.updateRemoteViews(remoteViews);
        }
        return remoteViews;
    }

    public void setDecorator(ForecastDecorator decorator) {
        this.decorator = decorator;
    }
}
