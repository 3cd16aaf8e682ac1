/*
 * Lazily builds the time bar and keeps it wired to the app: the model's moment is copied into the
 * bar's own moment, and changes to the bar's moment reset the landscape helper and sync the view
 * to it. It also feeds the bar the stage's ambient light colour, a trial day limit from the
 * license manager and debug forecast options, refreshing each on its own change signal.
 * ensureTimeBar must run before any of those updates, and dispose detaches the listeners.
 */
package yo.app.hud;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.time.Moment;

import app.AppController;
import yo.app.moment.MomentHolder;
import yo.app.view.ViewHolder;

import yo.host.Host;
import yo.host.startup.LicenseManager;
import yo.host.settings.HostDebugOptions;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

public class TimeBarController {
	private AppController app;
	private TimeBar timeBar;

	/**
	 * Posts the day-limit refresh through the app thread controller instead of running it inside
	 * the callback.
	 */
	private Listener dayChangeListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		public void handle(Event event) {
			app.getThreadController().callSoon(() -> {
				updateDayLimit();
				return null;
			});
		}
	};

	private Listener tomorrowListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			app.getThreadController().callSoon(() -> {
				updateForecastOptions();
				return null;
			});
		}
	};

	public TimeBarController(AppController app) {
		this.app = app;
	}

	/**
	 * The field is set before the update calls because they read timeBar. The bar moment is
	 * assigned before timeListener is added, so the initial copy is not synced back into the view.
	 */
	private TimeBar createTimeBar() {
		MomentHolder model = app.getModel();
		ViewHolder view = app.getView();
		timeBar = new TimeBar(model.getLocation(), model.getMoment());
		view.currentView.stage.getStageModel().onChange.add(lightListener);
		model.getMoment().moment.onChange.add(momentListener);
		timeBar.getMoment().assign(model.getMoment().moment);
		timeBar.getMoment().onChange.add(timeListener);
		updateLight();
		updateDayLimit();
		Host host = Host.getInstance();
		host.getModel().getLicenseManager().changes.add(dayChangeListener);
		updateForecastOptions();

		Options.getRead().onChange.add(tomorrowListener);

		return timeBar;
	}

	/**
	 * The license listener is always removed; the others were only added when the bar was created,
	 * so they are removed only in that case.
	 */
	public void dispose() {
		Host host = Host.getInstance();
		host.getModel().getLicenseManager().changes.remove(dayChangeListener);

		if (timeBar != null) {
			timeBar.getMoment().onChange.remove(timeListener);
			app.getModel().getMoment().moment.onChange.remove(momentListener);
			app.getView().currentView.stage.getStageModel().onChange.remove(lightListener);

			Options.getRead().onChange.remove(tomorrowListener);
		}
	}

	private void updateForecastOptions() {
		timeBar.setTomrrowVisible(HostDebugOptions.isTomorrowVisible());
		timeBar.setMinimalHoursToFillScreen(HostDebugOptions.getMinimalHoursToFillScreen());
	}

	private void updateDayLimit() {
		Host host = Host.getInstance();
		LicenseManager licenseManager = host.getModel().getLicenseManager();
		// -1 is sent when unlocked; for example, locked with 3 trial days left sends 3.
		int dayCount = -1;
		if (licenseManager.isLocked()) {
			dayCount = licenseManager.getTrialDaysLeft();
		}
		timeBar.setLimitedDayCount(dayCount);
	}

	private void updateLight() {
		ViewHolder view = app.getView();
		if (view == null) {
			AppLog.logSevere("ForecastTimeBarView.updateBarLight(), view is null");
		}
		int lightColor = view.currentView.stage.getModel().light.getAmbientLightColor();
		timeBar.setLight(lightColor);
	}

	/**
	 * Ignores deltas that affect neither light nor everything.
	 */
	private Listener lightListener = (Listener<Event>) event -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
		if (delta.all || delta.light) {
			updateLight();
		}
	};

	private Listener momentListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		// timeListener is detached during the copy so a model-driven change is not echoed back
		// through syncToMoment, then reattached.
		public void handle(Event event) {
			timeBar.getMoment().onChange.remove(timeListener);
			MomentHolder momentHolder = app.getModel();
			timeBar.getMoment().assign(momentHolder.getMoment().moment);
			timeBar.getMoment().onChange.add(timeListener);
		}
	};


	private Listener timeListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handle((Event) event);
		}

		// Runs for changes made to the bar's own moment: the landscape helper is reset before the
		// view is synced to that moment.
		public void handle(Event event) {
			AppController c = app;
			c.getView().currentView.getLandscapeHelper().reset();
			Moment m = timeBar.getMoment();
			c.getViewController().syncToMoment(m);
		}
	};

	public TimeBar getTimeBar() {
		return this.timeBar;
	}

	public TimeBar ensureTimeBar() {
		if (timeBar == null){
			this.timeBar = createTimeBar();
		}
		return this.timeBar;

	}
}
