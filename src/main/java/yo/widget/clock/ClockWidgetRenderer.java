/*
 * Builds the RemoteViews for the small clock widget by stacking a clock part from WidgetController
 * over an optional forecast strip from ForecastViewController. setForecast must come before
 * createRemoteViews, because that method reads the corner and background settings. updateSize sets
 * the extended flag, which decides whether createRemoteViews builds the forecast rows and whether
 * applyIntent forwards intents. The details-visible flag turns clock actions and forecast
 * interaction on or off together.
 */
package yo.widget.clock;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import rs.lib.Engine;

import app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.forecast.DayIconProvider;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.cell.CellSettings;
import yo.widget.forecast.cell.ForecastViewController;
import yo.widget.forecast.color.ColorAdjuster;
import yo.widget.clock.views.ExtendedClockWidget;

public class ClockWidgetRenderer {
	private final WidgetController controller;
	private CellSettings forecast;
	private Context context;
	private ForecastViewController forecastController;
	private boolean extended;
	private boolean detailsVisible;
	private DayIconProvider dayIcons;
	private PendingIntentFactory timeline;
	private int contentHeight;

	/**
	 * The forecast part drops its live and title cells and aligns its rows to the bottom.
	 */
	public ClockWidgetRenderer(MomentModel momentModel) {
		this.context = Engine.getInstance().getContext();
		this.controller = new WidgetController(momentModel);
		this.forecastController = new ForecastViewController(momentModel);
		this.forecastController.showLive = false;
		this.forecastController.showTitle = false;
		this.forecastController.bottomAligned = true;
	}

	public RemoteViews createRemoteViews() {
		this.controller.setShowActions(isDetailsVisible());
		this.forecastController.setInteractionEnabled(isDetailsVisible());
		ExtendedClockWidget result = new ExtendedClockWidget();
		result.imageResource = (this.forecast.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);
		result.backgroundColor = this.forecast.backgroundColor;
		result.alpha = this.forecast.backgroundAlpha;
		// The clock part gets a top-rounded background only when the widget is extended with
		// rounded corners. The value 0 makes WidgetController fall back to its own rounded or
		// square background.
		this.controller.backgroundRes = ((this.forecast.roundedCorners) && (this.extended) ? R.drawable.small_widget_top_rounded_background : 0);
		boolean timeRowVisible = (this.extended) && (this.forecastController.isTimeRowVisible());
		this.controller.colorScheme = null;
		// When a forecast time row is shown, the clock takes ColorAdjuster's colour and alpha.
		// Otherwise colorScheme is cleared, so a scheme from an earlier render does not carry
		// over.
		if (timeRowVisible) {
			ColorAdjuster.ColorState scheme = ColorAdjuster.adjust(this.forecast, true);
			this.controller.colorScheme = scheme;
		}
		result.clockView = this.controller.buildRemoteViews();
		// The plain extended layout is the default. In extended mode it becomes the forecast
		// layout when the time row shows, and the small forecast layout otherwise.
		int layoutId = R.layout.clock_small_extended_widget_layout;
		if (this.extended) {
			this.forecastController.setSelectedDay(this.contentHeight);
			this.forecastController.setFormatter(this.dayIcons);
			this.forecastController.setListener(this.timeline);
			result.forecastView = this.forecastController.buildRows();
			layoutId = timeRowVisible ? R.layout.clock_small_extended_widget_forecast_layout : R.layout.clock_small_extended_widget_small_forecast_layout;
		}
		result.setLayoutId(layoutId);
		return result.buildViews();
	}

	public void setForecast(CellSettings forecast) {
		this.forecast = forecast;
		this.controller.setSettings(forecast);
		this.forecastController.setDayData(forecast);
	}

	public WidgetController getController() {
		return this.controller;
	}

	public void setNightMode(boolean isNight) {
		this.controller.setTransparent(isNight);
		this.forecastController.setVisible(isNight);
	}

	/**
	 * There are three outcomes. A widget shorter than the big minimum gives the clock all the
	 * space. A widget tall enough for the big clock plus a double margin plus one default cell
	 * splits the space and sets extended. Any other widget caps the clock at the big minimum. For
	 * example, with a minimum of 200, a margin of 32 and a cell of 60, a height of 300 is at least
	 * 292, so the forecast gets 100 px.
	 */
	public void updateSize(int maxWidth, int maxHeight, boolean isPortrait) {
		int minBigSize = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);
		// The flag is reset first, so shrinking a widget that was extended turns the forecast off
		// again.
		this.extended = false;
		if (maxHeight < minBigSize) {
			this.controller.updateSize(maxWidth, maxHeight, isPortrait);
			return;
		}

		boolean canFitForecast = false;
		if (maxHeight >= minBigSize + this.context.getResources().getDimensionPixelSize(R.dimen.double_content_margin) + this.forecastController.getDefaultCellWidthPx()) {
			canFitForecast = true;
		}
		if (canFitForecast) {
			this.controller.updateSize(maxWidth, minBigSize, isPortrait);
			this.forecastController.setSize(maxWidth, maxHeight - minBigSize, isPortrait);
			this.extended = true;
			return;
		}

		this.controller.updateSize(maxWidth, minBigSize, isPortrait);
	}

	public void setDayIcons(DayIconProvider dayIcons) {
		this.dayIcons = dayIcons;
	}

	public void setTimeline(PendingIntentFactory timeline) {
		this.timeline = timeline;
	}

	/**
	 * Intents reach the forecast controller only while the forecast strip is part of the layout.
	 */
	public void applyIntent(Intent intent) {
		if (this.extended) {
			this.forecastController.handleIntent(intent);
		}
	}

	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	public void setDetailsVisible(boolean unlocked) {
		this.detailsVisible = unlocked;
	}

	public boolean isDetailsVisible() {
		return this.detailsVisible;
	}
}
