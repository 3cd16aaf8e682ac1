/*
 * Drives a home-screen forecast widget: it sizes a ForecastViewController from the widget's
 * dimensions, gives it the location's moment model and style settings, and pushes the RemoteViews
 * it builds to AppWidgetManager. Size comes from explicit options when they are set; otherwise it
 * comes from the launcher's options bundle, corrected by checkProblemWidgetSize. Size is
 * recomputed when the options or the orientation change. onStart subscribes to location, moment,
 * preference and helper signals and starts forecast auto-updates, and onStop removes those
 * subscriptions again. Taps become PendingIntents that either open the app or broadcast back to
 * ForecastWidgetProvider with a day index.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.time.TimeUtils;

import yo.activity.ActivityIntents;
import app.R;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.host.support.LocationMomentController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.widget.WidgetController2;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetSettings;
import yo.widget.forecast.cell.CellSettings;
import yo.widget.forecast.cell.ForecastViewController;

public class ForecastWidgetController extends WidgetController2 implements ForecastDecorator {

	/**
	 * Builds the cell layout and RemoteViews; it keeps the pixel size, selected day and
	 * interaction state between rebuilds.
	 */
	private ForecastViewController viewBuilder;
	/**
	 * Sizes in dp taken from the launcher bundle, before any correction; checkProblemWidgetSize
	 * works on a copy, so this stays uncorrected.
	 */
	private WidgetOptions widgetOptions;


    public ForecastWidgetController(Context context, WidgetInfo widgetInfo) {
		super(context, widgetInfo, "ForecastWidgetController");

		// Per-day tap target: the day index goes into the intent and the date into its extras, so
		// a tap on a cell can select that day.
		DayIconProvider iconProvider = (day, isLandscape, info, atTime) -> {
            Intent intent1 = createIntent(isLandscape, day);
            putTimeExtras(intent1, atTime);
            return createPendingIntent(intent1, isLandscape, nextRequestCode());
        };
        // General tap target: the day is passed as -1 and location and time extras are added
        // instead of a date.
        PendingIntentFactory intentFactory = (day, isLandscape, info, atTime) -> {
            Intent intent1 = createIntent(isLandscape, -1);
            putLocationExtras(intent1, info, atTime);
            return createPendingIntent(intent1, isLandscape, nextRequestCode());
        };
        // Orientation is read once here; later resizes read it again in buildRefreshIntent.
        boolean isPortrait = (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		int width;
		int height;
		DisplayMetrics metrics;
		// On API 15 and below, with no explicit options, the launcher gives no size bundle, so
		// fixed dp sizes are used instead: a width of 320 (640 on tablets) and a height of 110.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getOptions() == null) {
			metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) Engine.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			int min =  DeviceInfo.isTablet(this.context) ? 640 : 320;
			int max = 110;
			widgetOptions = new WidgetOptions(min,max,min,max);

			width = ViewMatrixUtil.dpToPx(this.context, min);
			height = ViewMatrixUtil.dpToPx(this.context, max);
		} else {
			WidgetOptions options = getOptions();
			if (options == null) {
				Bundle opts = getWidgetOptions();
				widgetOptions = new WidgetOptions(opts);
				// The corrected copy is used for sizing, while widgetOptions keeps the raw bundle
				// values.
				options = checkProblemWidgetSize(widgetOptions);
			} else {
				options = getOptions();
			}

			// Portrait uses the narrow width and the tall height, landscape the wide width and the
			// short height, following the min/max pairs the launcher reports.
			width = ViewMatrixUtil.dpToPx(this.context, isPortrait ? options.minWidth : options.maxWidth);
			height = ViewMatrixUtil.dpToPx(this.context, isPortrait  ? options.maxHeight : options.minHeight);
			AppLog.log("init: ForecastWidgetController() isPortrait=" + isPortrait);
		}

		WidgetSettings style = getStyle();
        MomentModel momentModel = locationHolder.getMomentModel();
		viewBuilder = new ForecastViewController(momentModel);
    	viewBuilder.setDayData(CellSettings.create(style, widgetInfo));
    	viewBuilder.setSize(width, height, isPortrait);
    	viewBuilder.setFormatter(iconProvider);
    	viewBuilder.setListener(intentFactory);
    	viewBuilder.setFooter(this);
    	// Any change the cells signal triggers a fresh push of RemoteViews to the launcher.
    	viewBuilder.cells.add((e) -> { onUpdateRemoteViews(); });
        WidgetInfo widget = style.getWidgetById(getWidgetId());
        if (widget != null) {
        	// The extra controls section is shown only if this widget's stored info asks for it;
        	// with no stored info the view builder keeps its default.
        	viewBuilder.setAdditionalSectionVisible(widget.getShowControls());
        }
        updateForecast = true;
	}

	// When the reported widget width is unusable in portrait, derive one from the display width.
	private WidgetOptions checkProblemWidgetSize(WidgetOptions options) {
		logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", options);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The reported minimum width, in pixels, is compared against the shorter display side.
		int maxWidth = ViewMatrixUtil.dpToPx(context, options.minWidth);
		int minDim =  Math.min(metrics.widthPixels, metrics.heightPixels);
		boolean isPortrait = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		// A width wider than the screen's short side, or zero or less, cannot be a real portrait
		// widget width.
		boolean isSuspiciousDevice = (maxWidth > minDim || maxWidth <= 0);
		WidgetOptions o = options.copy();

        Host.getInstance().addOrientationListener(orientationListener);
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
		if (isSuspiciousDevice && isPortrait) {
			int forecastWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			// The width is the display width minus one forecast cell, converted back to dp; for
			// example, a 1080 px display with a 270 px cell at density 3.0 gives (1080 - 270) / 3
			// = 270 dp.
			int customMinWidth = (int)((metrics.widthPixels - forecastWidth)/metrics.density);
			o.minWidth = customMinWidth;
			// Zero values in the remaining dimensions are filled from the new width, or from a 124
			// dp default height, so that later dpToPx calls never produce a zero size.
			if(o.maxWidth == 0){
				o.maxWidth = o.minWidth;
			}
			if (o.minHeight == 0) {
				o.minHeight = 124;
			}
			if (o.maxHeight == 0) {
				o.maxHeight = o.minHeight;
			}
			logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", metrics.widthPixels, metrics.heightPixels, metrics.density, customMinWidth);
		}
		AppLog.log("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + options.minWidth + ", maxWidth=" + options.maxWidth + ", minHeight=" + options.minHeight + ", maxHeight=" + options.maxHeight +
				", display.width=" + metrics.widthPixels +
				", display.height=" + metrics.heightPixels);

		if (isPortrait) {
			// In portrait the height that is used is the bundle's maxHeight, copied here from the
			// original options rather than the corrected copy.
			o.minHeight = options.maxHeight;
		}
		logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", o);
		return o;
	}

    protected void putLocationExtras(Intent intent, LocationInfo info, long atTime) {
        String id = info.getId();
        // The location id comes from the holder's current location, not from the info argument.
        intent.putExtra("locationId", locationHolder.getLocation().getId());
        // A time of 0 means no specific moment, so the "time" extra is left out.
        if (atTime != 0) {
            intent.putExtra("time", TimeUtils.formatDateTime(atTime));
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.getWidgetInfo().id);
    }
    
    private PendingIntent createPendingIntent(Intent intent, boolean isLandscape, int requestCode) {
        // Landscape taps start an activity, portrait taps broadcast to the provider. With
        // FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code has its extras
        // replaced, so each caller supplies a fresh request code to keep its targets separate.
        return (isLandscape)
        	? PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        	: PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private Intent createIntent(boolean isLandscape, int day) {
        Intent intent;
        if (isLandscape) {
            intent = ActivityIntents.createIntent(context);
            intent.setAction("open");
        }
        else {
            // The portrait target is an update broadcast to this widget's own provider, carrying
            // the tapped day so that the provider can route it back to the view builder.
            intent = new Intent(getContext(), ForecastWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("extra_item_id", day);
        }
        return intent;
    }

	private void putTimeExtras(Intent intent, long time) {
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.getWidgetInfo().id);
		intent.putExtra("locationId", locationHolder.getLocation().getId());
		// Only the date, not the time of day, is passed, so the activity opens on the tapped day.
		intent.putExtra("date", TimeUtils.formatDate(time));
	}

	@Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		// Rebuilds the raw sizes from the new bundle before the resize, because buildRefreshIntent
		// reads widgetOptions.
		widgetOptions = new WidgetOptions(options);

		buildRefreshIntent();
	}
    
    /**
     * Recomputes the widget's pixel size and cell settings, and re-renders only when setSize
     * reports a change and the widget is active.
     */
    private void buildRefreshIntent() {
    	WidgetOptions options = checkProblemWidgetSize(widgetOptions);

    	// Explicit options set through setOptions take precedence over the corrected launcher
    	// sizes.
    	if (getOptions() != null) {
	    	options = getOptions();
    	}

        boolean isPortrait = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		int width = ViewMatrixUtil.dpToPx(context, isPortrait  ? options.minWidth : options.maxWidth);
		int height = ViewMatrixUtil.dpToPx(context, isPortrait ? options.maxHeight : options.minHeight);

		viewBuilder.setDayData(CellSettings.create(getStyle(), getStyle().getWidgetById(getWidgetId()) ));
		if (viewBuilder.setSize(width, height, isPortrait) && isActive()) {
		    onUpdateRemoteViews();
	    }
    }

	@Override
	protected void onStart() {
        // The location must already have an id, because the weather cache and the event filtering
        // below both key on it.
        Location location = locationHolder.getLocation();
		String locationId = location.getId();
		if (locationId == null) {
			throw new IllegalStateException("location.getId() is null");
		}

		LocationWeather weather = location.weather;

		location.onChange.add(locationChangeListener);

		FeatureFlags preferences = Host.getInstance().getPreferences();

		// Weather fetching is configured only when session logging is off: it loads from the cache
		// first if enabled, then starts background auto-updates with the long retry intervals,
		// following the user's preference.
		if (!AppLog.sessionLogging) {
			if (DeviceInfo.useWeatherCache) {
				Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
			}
			ForecastWeather forecast = weather.forecast;
			WeatherUpdater updater = forecast.getAutoUpdater();
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			forecast.setAutoUpdate(preferences.isAutoUpdateEnabled());
		}

		preferences.signal.add(weatherAutoUpdateListener);

		// Asks for a refresh straight away so that the widget does not wait for the first change
		// event.
		requestUpdate();
		
		MomentModel momentModel =  locationHolder.getMomentModel();
		momentModel.onChange.add(momentChangeListener);

		Host.getInstance().getHelper().changedSignal.add(widgetUpdateListener);

		viewBuilder.onResume();
	}

	@Override
	protected void onStop() {
		Location location = locationHolder.getLocation();
		// The location listener is removed only if it is present, so a stop without a matching
		// start does not fail here.
		if (location.onChange.has(locationChangeListener)) {
			location.onChange.remove(locationChangeListener);
		}
		locationHolder.getMomentModel().onChange.remove(momentChangeListener);

		Host.getInstance().getHelper().changedSignal.remove(widgetUpdateListener);
		Host.getInstance().removeOrientationListener(orientationListener);

		// The dispatcher drops its listeners here, on stop.
		dispatcher.removeAll();
		Host.getInstance().getPreferences().signal.remove(weatherAutoUpdateListener);
		// Drops the cells the view builder holds, so the next start renders from fresh data.
		viewBuilder.clearCells();
	}
	
	@Override
	public void updateRemoteViews(RemoteViews remoteViews) {
		updateStyle(remoteViews);

		// Only interactive widgets get the refresh and configuration buttons; each settings tap
		// uses a new request code from requestCounter.
		if (interactive) {
			bindRefreshButton(remoteViews);
			
			requestCounter++;
			int requestCode = requestCounter;
	
	        Intent settingsIntent = createIntent(ForecastWidgetConfigurationActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
		}
	}

    public void updateRemoteViewsSafely()
    {

    }

	@Override
	protected void onUpdateRemoteViews() {
		logDebug("ForecastWidgetController","doUpdateRemoteViews");
		RemoteViews remoteViews = createRemoteViews();		
		// A null view, because the controller is disposed or there is no helper, means nothing is
		// pushed and the launcher keeps its last view.
		if (remoteViews != null) AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), remoteViews);
	}
	
	@Override
	public RemoteViews createRemoteViews()
	{
		if(disposed){
			return null;
		}
		WidgetInfo widgetInfo = locationHolder.getWidgetInfo();
		
		int selectedDay = 0;
		// Non-interactive widgets always show day 0; interactive ones read the selected day that
		// the helper stores for this widget id.
		if (interactive) {
			LocationMomentController momentController = Host.getInstance().getHelper();
			if (momentController == null) return null;
			int value = momentController.getValue(widgetInfo.id);
			selectedDay = value;
		}
		
		logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", widgetInfo.id, selectedDay);
		WidgetSettings settings = getStyle();
		viewBuilder.setSelectedDay(selectedDay);
    	// Settings are read again on every build, so style changes made in the configuration
    	// screen appear on the next render.
    	viewBuilder.setDayData(CellSettings.create(settings, widgetInfo));
		// The refreshing flag is passed on so the view can show that a refresh is in progress.
		viewBuilder.setVisible(isRefreshing);
        WidgetInfo widget = settings.getWidgetById(getWidgetId());
        if (widget != null) {
        	viewBuilder.setAdditionalSectionVisible(widget.getShowControls());
        }
		
		return viewBuilder.createRemoteViews();
	}

    @Override
	public void handleIntent(Intent intent) {
		logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", locationHolder.getWidgetInfo().id, intent);
		// Intents are ignored unless the widget is interactive.
		if (locationHolder == null || !isInteractive()) return;

		viewBuilder.handleIntent(intent);
	}
	
	@Override
	public void onReady() {
		// Avoids stacking a second update while one is already in progress.
		if (isRefreshing) return;
		requestUpdate();
	}

	@Override
	public void setOptions(WidgetOptions options) {
		super.setOptions(options);

		buildRefreshIntent();
	}

	@Override
	public void setInteractive(boolean interactive) {
		super.setInteractive(interactive);
		viewBuilder.setInteractionEnabled(interactive);
	}

	private Host.OrientationListener orientationListener = (isPortrait) -> {
		logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);
		// On API 15 and below the sizes are fixed at construction, so orientation changes do not
		// resize the widget.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            buildRefreshIntent();
            onReady();
        }
	};
	
	private Listener weatherAutoUpdateListener = (event) -> {
	    boolean isAutoUpdate = Host.getInstance().getPreferences().isAutoUpdateEnabled();
	    // Keeps forecast auto-updating in line with the preference while the widget runs.
	    locationHolder.getLocation().weather.forecast.setAutoUpdate(isAutoUpdate);
	};
	
	private Listener locationChangeListener = (event) -> {
		DataEvent e = (DataEvent)event;
		LocationDelta delta = (LocationDelta)e.data;
        // When the holder switches to another location, that location's cached forecast is loaded
        // under the same conditions as in onStart.
        if (delta.switched && (!AppLog.sessionLogging) && DeviceInfo.useWeatherCache) {
        	Location location = locationHolder.getLocation();
			Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
		}
	};
	
	private Listener momentChangeListener = (event) -> {
	        if (!isRefreshing) {
	            MomentModelDelta delta = (MomentModelDelta)(((DataEvent)event).data);
	            // Only changes to everything, the weather, the day or the location require a new
	            // forecast; other moment changes are ignored.
	            if (delta.all || delta.weather || delta.day || delta.location != null) {
	                requestUpdate();
	            }
	        }
	};

	private Listener widgetUpdateListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

		public void handleEvent(Event event) {
			MomentChangeEvent updateEvent = (MomentChangeEvent)event;
	        // The event's widgetId field is compared, ignoring case, against the location id; only
	        // events that match are forwarded to the view builder.
	        if (updateEvent.widgetId.equalsIgnoreCase(locationHolder.getLocation().getId())) {
                viewBuilder.onLocationUpdate(updateEvent);
	        }
		}
	};
}
