/*
 * Owns the time indicator, created on the first getOrCreateIndicator call and bound to the model's
 * moment. It decides whether the time label shows a date, recomputing on moment changes and header
 * flicker selection changes, expands the header on tap when the HUD is hidden, and invalidates the
 * host when the indicator resizes. dispose undoes that wiring only if the indicator was created.
 */
package yo.app.hud;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.CellScroller;
import rs.lib.gl.display.TapListener;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtils;

import yo.app.moment.MomentHolder;

import yo.host.settings.UiSettings;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.model.location.moment.MomentModel;

public class TimeIndicatorController {
	private TimeIndicator indicator;
	private LandscapeHud host;

	public TimeIndicatorController(LandscapeHud hud) {
		host = hud;
	}

	private TimeIndicator createIndicator() {
		MomentHolder model = host.getApp().getModel();
		indicator = new TimeIndicator(model.getMoment().moment);
		indicator.setHudReadConflict(host.getConflictSpacer());
		indicator.setInteractive(true);
		touchHandler = new TapListener();
		touchHandler.attach(indicator, tapListener);

		host.getApp().getModel().getMoment().onChange.add(momentListener);
		indicator.onResize.add(invalidateListener);
		host.getHeader().getFlicker().onSelectionChanged.add(weatherListener);
		return indicator;
	}

	public void dispose() {
		if (indicator != null) {
			touchHandler.detach();
			touchHandler = null;

			MomentHolder model = host.getApp().getModel();
			model.getMoment().onChange.remove(momentListener);
			indicator.onResize.remove(invalidateListener);
			host.getHeader().getFlicker().onSelectionChanged.remove(weatherListener);
		}
	}

	public void refresh() {
		updateLabel();
	}

	/**
	 * The date is shown in layout state 2, when the local day is not cached and flicker index 1 is
	 * selected, or when the moment's day start is on or after the long-term range end converted
	 * from GMT to the moment's time zone; with no long-term range that last case is false. Column
	 * animation is on only in layout state 0. Needs the indicator to exist.
	 */
	private void updateLabel() {
		MomentHolder momentHolder = host.getApp().getModel();
		MomentModel momentModel = momentHolder.getMoment();
		CellScroller selector = host.getHeader().getFlicker();
		DateRange longTermNativeRange = host.getApp().getModel().getLocation().weather.forecast.getLongTermGmtRange();
		boolean tomorrowOrLaterSelected = false;

		if (longTermNativeRange != null) {
			long start = TimeUtils.gmtToLocal(longTermNativeRange.end, momentModel.moment.getTimeZone());
			long now = momentModel.moment.getDayStart();
			tomorrowOrLaterSelected = TimeUtils.compareDates(now, start, true) >= 0;
		}

		TimeLabel timeLabel = indicator.getTimeLabel();
		boolean dateVisible = host.getLayoutState() == 2
				|| (!momentModel.moment.isLocalDayCached() && selector.getSelectedIndex() == 1) || tomorrowOrLaterSelected;
		timeLabel.setDateVisible(dateVisible);
		timeLabel.setAnimateColumn(host.getLayoutState() == 0 );
	}

	private Listener<Event> momentListener = event -> {
			updateLabel();
	};

	private TapListener.Handler2 tapListener = target -> refreshHud();

	/**
	 * Taps do nothing while the HUD setting is visible.
	 */
	private void refreshHud() {
		if (!UiSettings.isHudVisible()) {
			host.getHeader().setExpanded(true);
		}
	}

	private Listener invalidateListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			host.invalidate();
		}
	};

	private Listener weatherListener = event -> updateLabel();

	public TimeIndicator getIndicator() {
		return indicator;
	}
	
	public TimeIndicator getOrCreateIndicator() {
		if (indicator == null) {
			indicator = createIndicator();
		}
		return indicator;
	}
	
	/**
	 * Created together with the indicator and nulled in dispose.
	 */
	private TapListener touchHandler;

}
