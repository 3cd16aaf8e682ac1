/*
 * A composite cell that draws the shared background and nests a clock cell and an optional
 * forecast cell in its layout's two containers. clockView must be set before buildViews; when
 * forecastView is null, the forecast container is left empty.
 */
package yo.widget.clock.views;

import android.widget.RemoteViews;

import app.R;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.forecast.cell.ForecastCell;

public class ExtendedClockWidget extends ForecastCell {
	public ForecastCell clockView;
	public ForecastCell forecastView;

	public ExtendedClockWidget() {
		layoutId = R.layout.clock_small_extended_widget_layout;
	}

	@Override
	public RemoteViews buildViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		// Any children the inflated layout holds in the containers are removed before the built
		// ones are added.
		views.removeAllViews(R.id.clock_container);
		views.removeAllViews(R.id.forecast_container);
		views.setImageViewResource(R.id.widget_background, imageResource);
		RemoteViewsHelper.setImageAlpha(views, R.id.widget_background, (int) (alpha * 255));
		// ORing in 0xFF000000 makes the colour fully opaque; transparency comes only from
		// setImageAlpha, e.g. alpha 0.5 gives 127.
		RemoteViewsHelper.setColorFilter(views, R.id.widget_background, 0xFF000000 | backgroundColor);
		views.addView(R.id.clock_container, clockView.buildViews());
		if(forecastView != null) views.addView(R.id.forecast_container, forecastView.buildViews());
		return views;
	}
}
