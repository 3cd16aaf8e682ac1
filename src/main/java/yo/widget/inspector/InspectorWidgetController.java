/*
 * Drives the large inspector widget. It turns a location's moment model into RemoteViews showing
 * temperature, wind, pressure, humidity, dew point, update time, sunrise and sunset, then pushes
 * them through AppWidgetManager. Listeners on the moment model, on the host helper's changed
 * signal and on host orientation all end in requestUpdate. onStart subscribes the model and helper
 * listeners and starts the button handler. onStop disposes the handler and removes all three
 * listeners, including the orientation listener that the constructor registered.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WeatherWidgetController;
import yo.widget.WidgetController2;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;

public class InspectorWidgetController extends WidgetController2 {

	private WeatherWidgetController buttonHandler = new WeatherWidgetController(this);

	public InspectorWidgetController(Context context, WidgetInfo info) {
		super(context, info, "InspectorWidgetController");
		// The orientation listener is registered at construction rather than in onStart, so it
		// triggers updates from creation until onStop removes it.
		Host.getInstance().addOrientationListener(this.onWeatherChanged);
	}

	@Override
	protected void onStart() {
		requestUpdate();
		locationHolder.getMomentModel().onChange.add(onMomentChanged);
		Host.getInstance().getHelper().changedSignal.add(onLocationChanged);
		buttonHandler.start();
	}

	@Override
	protected void onStop() {
		// The handler is dropped here and onUpdateRemoteViews calls it, so no view update may run
		// after onStop.
		buttonHandler.dispose();
		buttonHandler = null;
		locationHolder.getMomentModel().onChange.remove(onMomentChanged);
		Host.getInstance().getHelper().changedSignal.remove(onLocationChanged);
		Host.getInstance().removeOrientationListener(this.onWeatherChanged);
	}

	@Override
	@SuppressLint({"NewApi", "InlinedApi"})
	protected void onUpdateRemoteViews() {

		RemoteViews views = createRemoteViews();
		// createRemoteViews returns null when no LocationInfo exists for the resolved location id,
		// and the widget then keeps its previous views.
		if (views == null) {
			return;
		}

		views.setOnClickPendingIntent(R.id.root, getUpdatePendingIntent());

		buttonHandler.updateViews(views);

		// A fresh request code on each update keeps this configuration PendingIntent apart from
		// earlier ones. FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the
		// same code already exists.
		requestCounter++;
		int requestCode = requestCounter;
		Intent configIntent = createIntent(InspectorWidgetConfigurationActivity.class);

		views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, requestCode, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		bindRefreshButton(views);

		// The views are pushed only after every click intent and button is bound, because
		// updateAppWidget sends the RemoteViews as they stand at this point.
		AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
	}

	@Override
	public RemoteViews createRemoteViews() {
		int res = R.layout.inspector_widget_layout;
		RemoteViews views;
		// Size options are read only on Jelly Bean and later. Older versions always get the plain
		// layout, and line4 keeps whatever visibility that layout defines.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bundle bundle = getWidgetOptions();
			WidgetOptions options = new WidgetOptions(bundle);

			int size;
			// Portrait uses the largest reported height and landscape the smallest. For example, a
			// maxHeight of 150 in portrait selects the 145 layout.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				size = options.maxHeight;
			} else {
				size = options.minHeight;
			}

			boolean bold = getStyle().boldFont;
			if (bold) {
				res = R.layout.inspector_widget_layout_bold;
			}

			// The 145 layouts replace the bold choice made above, so bold is applied again here.
			// Sizes from 131 to 144 keep the base layout but show line4; for example, 140 gives
			// the base layout with line4 visible.
			if (size >= 145) {
				res = R.layout.inspector_widget_layout_145;
				if (bold) res = R.layout.inspector_widget_layout_145_bold;
			}


			views = new RemoteViews(context.getPackageName(), res);
			views.setViewVisibility(R.id.line4, size > 130 ? View.VISIBLE : View.GONE);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
		}

		// The background is styled before the location lookup, but these views are discarded if
		// that lookup fails.
		updateBackground(views, R.id.widget_background);

		String locationId = locationHolder.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			AppLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}

		MomentModel model = locationHolder.getMomentModel();
		MomentWeather weather = model.weather;

		setViewText(views, R.id.location_name, info.formatTitle());
		setViewText(views, R.id.temperature, WeatherUtil.formatTemperature(weather, false));
		updateWeatherIcon(views, R.id.weather_icon);
		String description = WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather);

	    setViewText(views, R.id.wind, description);
		setViewText(views, R.id.description, WeatherUtil.formatDescription(weather));
		updatePressure(views, R.id.pressure);
		setViewText(views, R.id.feels_like, WeatherUtil.formatFeelsLike(weather));
		setViewText(views, R.id.humidity, WeatherUtil.formatHumidity(weather));
		setViewText(views, R.id.update_time, WeatherUtil.formatUpdateTime(weather, model.moment.isLive()));
		setViewText(views, R.id.dew_point, WeatherUtil.formatDewPoint(weather));
		setViewText(views, R.id.sunrise, MomentModelUtil.formatSunrise(model));
		setViewText(views, R.id.sunset, MomentModelUtil.formatSunset(model));

		// The control buttons follow the style's entry for this widget id. When there is no entry,
		// the layout's default visibility stays.
		WidgetInfo widgetInfo = getStyle().getWidgetById(getWidgetId());
		if(widgetInfo != null) {
			views.setViewVisibility(R.id.buttons_container, widgetInfo.getShowControls() ? View.VISIBLE : View.GONE);
		}

		updateStyle(views);


		return views;

	}

	@Override
	public void onOptionsChanged(Bundle newOptions) {
		super.onOptionsChanged(newOptions);
		// The base class handles the new options first. The update that follows rebuilds the
		// views, which picks a layout for the new size.
		requestUpdate();
	}


	@Override
	public void onReady() {
		requestUpdate();
	}

	//===================
	// Event handlers
	//-------------------

	private Listener onMomentChanged = new Listener<Event>() {
		public void onEvent(Event event) {
			requestUpdate();
		}
	};

	private Listener onLocationChanged = new Listener<Event>() {
		public void onEvent(Event event) {
			// The cast means this signal must carry only MomentChangeEvent. The event's widgetId
			// is compared with both the raw and the resolved location id.
			MomentChangeEvent e = (MomentChangeEvent)event;
			if(ObjectUtils.equal(locationHolder.getLocation().getId(), e.widgetId)
					|| ObjectUtils.equal(locationHolder.getLocation().getResolvedId(), e.widgetId)) {
				MomentModel model = locationHolder.getMomentModel();
				// On a match, the event's moment is copied into the model, which is then
				// invalidated and applied. An update is requested whether or not the ids matched.
				model.moment.assign(e.moment);
				model.invalidateAll();
				model.apply();
			}
			requestUpdate();
		}
	};

	private final Host.OrientationListener onWeatherChanged = new Host.OrientationListener() {
		@Override
		public void onOrientationChanged(boolean landscape) {
			requestUpdate();
		}
	};

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// The app opens only when a location holder exists, the widget is interactive and the
		// intent carries a locationId extra. The value of that id is not otherwise used.
		if(locationHolder == null) return;
		if(!isInteractive()) return;
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if(locationId == null) return;
		openApp();
	}
}
