/*
 * Renders the small inspector cell into RemoteViews: a tinted background image whose transparency
 * comes from alpha, an optional weather icon, and three text lines. SmallInspectorWidgetBuilder
 * fills the public fields before buildViews reads them.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.R;
import yo.widget.WidgetIcons;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.forecast.cell.ForecastCell;

public class SmallInspectorWidgetLayout extends ForecastCell {

	public boolean hasWeatherIcon;
	public String iconName;
	public int iconResId;
	public String temperatureText;
	public String feelsLikeText;
	public String windText;
	public PendingIntent clickIntent;

	public SmallInspectorWidgetLayout() {
		setLayoutId(R.layout.small_inspector_layout);
	}

	@Override
	public RemoteViews buildViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		views.setImageViewResource(R.id.widget_background, imageResource);
		// Alpha from 0 to 1 is scaled to 0 to 255 by truncation, so 0.5 gives 127. The tint is
		// then forced fully opaque, so transparency comes only from this image alpha.
		int iRatio = (int)(alpha * 255);
		RemoteViewsHelper.setImageAlpha(views, R.id.widget_background, iRatio);
		int col = backgroundColor;
		col = 0xff000000 | col;
		RemoteViewsHelper.setColorFilter(views, R.id.widget_background, col);

		// INVISIBLE rather than GONE keeps the icon's space, so the text positions do not shift
		// when there is no weather.
		views.setViewVisibility(R.id.weather_icon, hasWeatherIcon ? View.VISIBLE : View.INVISIBLE);
		if(hasWeatherIcon) {
			WidgetIcons.applyIconStyle(views, R.id.weather_icon, iconName, iconResId);
		}

		setText(views, R.id.temperature, temperatureText);
		setText(views, R.id.top, windText);
		setText(views, R.id.bottom, feelsLikeText);

		// clickIntent is null when the builder was not visible.
		views.setOnClickPendingIntent(R.id.root, clickIntent);
		return views;
	}

	/**
	 * Null text leaves the view's current text in place, but the colour is still applied with its
	 * alpha forced to full.
	 */
	private void setText(RemoteViews views, int id, String text) {
		if(text != null) {
			views.setTextViewText(id, text);
		}
		int col = textColor;
		col = 0xff000000 | col;
		views.setTextColor(id, col);
	}
}
