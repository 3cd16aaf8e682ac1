/*
 * Receives widget broadcasts for one provider id and defers each to the host: every callback wraps
 * its work in Host.requestLoad, so the model and WidgetHost exist before use. Updates create or
 * start a WidgetController2 per widget id, and option changes go to the existing controller.
 * Deletions detach the controller from the host, the settings and the orientation listeners. Other
 * intents reach the controller's handleIntent once its location info is present. Widget settings
 * are flushed with notifyIfDirty after updates and deletions.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;

import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;

public class WidgetProvider extends AppWidgetProvider {

	public static String[] widgetTypes = new String[] {"empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"};
	protected int providerId;

	/**
	 * Subclasses pass their providerId, which is used when creating controllers for new widget
	 * ids.
	 */
	protected WidgetProvider(int providerId) {
		if (AppLog.bannerLogging) {
			AppLog.log("WidgetProvider(), providerId=" + providerId);
		}
		this.providerId = providerId;
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		Host.getInstance().requestLoad(new Runnable() {
			@Override
			public void run() {
				deleteWidgets(context, appWidgetIds);
			}
		});
	}

	public void deleteWidgets(Context context, int[] appWidgetIds) {
		if (AppLog.bannerLogging) {
			AppLog.log("WidgetProvider.onDeleted()");
		}

		// For each id, the widget is removed from the host, its controller disposed, its settings
		// entry removed, and any orientation registration dropped.
		WidgetSettings settings = Host.getInstance().getModel().getWidgetSettings();
		for(int id: appWidgetIds) {
			if (AppLog.bannerLogging) {
				AppLog.log("widget deleted, id="+ id);
			}
			WidgetHost widgetHost = Host.getInstance().getWidget();
			WidgetController2 widgetController = widgetHost.getController(id);
			if (widgetController == null) {
				AppLog.logSevere("WidgetProvider.onDeleted(), widgetController not found for id=" + id + ", skipped");
				return;
			}
			widgetHost.removeWidget(id);
			widgetController.dispose();
			settings.removeWidget(id);
			if (widgetController instanceof Host.OrientationListener) {
				Host.getInstance().removeOrientationListener((Host.OrientationListener)widgetController);
			}
		}
		// Settings are notified once after the loop rather than once per widget.
		settings.notifyIfDirty();
		Options.getWrite().invalidate();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The framework's onReceive dispatches standard widget actions to onUpdate, onDeleted and
		// the like, which load the host on their own; handleWidgetAction is then queued for every
		// intent as well.
		super.onReceive(context, intent);
		Host.getInstance().requestLoad(new Runnable() {
			@Override
			public void run() {
				handleWidgetAction(context, intent);
			}
		});
	}

	private void handleWidgetAction(Context context, Intent intent) {
		WidgetHost widgetHost = Host.getInstance().getWidget();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// getInt yields 0 when the widget id extra is absent.
			int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			// The remove action is matched ignoring case and goes through the same deferred delete
			// path as onDeleted.
			if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(intent.getAction())) {
				onDeleted(context, new int[]{widgetId});
			}
			else {
				WidgetController2 widgetController = widgetHost.getController(widgetId);
				AppLog.log("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + widgetId + ", widgetController=" + widgetController);
				if (widgetController != null) {
							String locationId = widgetController.getController().getLocation().getResolvedId();
							LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
							// Without location info the intent is dropped: the missing resolved id
							// is reported to Crashlytics and a download is started.
							if (locationInfoCollection.get(locationId) == null) {
								Crashlytics.setString("resolvedId", locationId);
								Crashlytics.logException(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));
								Host.getInstance().downloadLocationInfo(locationId, "WidgetProvider");
								return;
							}
							widgetController.handleIntent(intent);
						}
			}
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Host.getInstance().requestLoad(new Runnable() {
			@Override
			public void run() {
				updateWidgets(context, appWidgetManager, appWidgetIds);
			}
		});
	}

	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetHost widgetHost = Host.getInstance().getWidget();
		// Before the WidgetHost has started, updates are ignored.
		if (!widgetHost.getStarted()) {
			return;
		}
		if (AppLog.bannerLogging) {
			AppLog.log("WidgetProvider.onUpdateAfterHostReady(), Host=" + Host.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
		}
		for (int widgetId : appWidgetIds) {
			WidgetController2 widgetController = widgetHost.getController(widgetId);
			if (widgetController == null) {
				// An unknown widget id gets a new controller, built with the engine's context and
				// this provider's id.
				widgetController = widgetHost.widgetCreated2(Engine.getInstance().getContext(), providerId, widgetId);
				if (widgetController == null) {
					AppLog.log("widgetController is null, skipped");
					return;
				}
			}
			// Controllers already running only redraw; new ones are started.
			if (widgetController.isStarted()) {
				widgetController.requestUpdate();
			} else {
				widgetController.start();
				if (AppLog.bannerLogging) {
					AppLog.log("WidgetProvider.onUpdate(), widgetId=" + widgetId);
				}
			}
		}

		Host.getInstance().getModel().getWidgetSettings().notifyIfDirty();
	}

	/**
	 * Options-change callbacks exist from API 16.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
		Host.getInstance().requestLoad(new Runnable() {
			@Override
			public void run() {
				updateWidgetOptions(context, appWidgetManager, appWidgetId, newOptions);
			}
		});
	}

	public void updateWidgetOptions(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		WidgetHost widgetHost = Host.getInstance().getWidget();
		// Like updates, option changes are ignored until the WidgetHost has started.
		if (!widgetHost.getStarted()) {
			return;
		}
		WidgetController2 controller = widgetHost.getController(appWidgetId);
		if (controller != null) {
			controller.onOptionsChanged(newOptions);
		}
	}
}
