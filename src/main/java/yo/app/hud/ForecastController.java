/*
 * Lazily builds the forecast panel and keeps its moment synchronised in both directions with the
 * app model's moment. It also limits the panel's day count from the license manager. getPanel
 * creates the panel on its first call and registers three listeners; dispose removes them and
 * drops the panel, so a later getPanel builds a fresh one. The suppressSync flag keeps a
 * model-driven change to the panel from being written back to the model.
 */
package yo.app.hud;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.time.Moment;

import app.AppController;
import yo.app.moment.MomentHolder;
import yo.host.Host;
import yo.host.startup.LicenseManager;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

public class ForecastController {
	private ForecastPanel forecastPanel;
	private AppController app;
	
	public ForecastController(AppController app) {
		this.app = app;
	}

	public void dispose() {
		if (forecastPanel != null) {
			Host.getInstance().getModel().getLicenseManager().changes.remove(dayCountListener);
			app.getModel().getMoment().moment.onChange.remove(momentSyncListener);
			forecastPanel.getMoment().onChange.remove(panelMomentListener);
			forecastPanel.dispose();
			forecastPanel = null;
		}
	}

	/**
	 * suppressSync is raised around the copy into the panel so panelMomentListener ignores the
	 * resulting panel change and neither writes it back nor cancels the moment animation.
	 */
	private Listener momentSyncListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			syncMoment((Event)event);
		}

		public void syncMoment(Event e) {
			suppressSync = true;

			Moment momentModel = app.getModel().getMoment().moment;
			Moment panelMoment = forecastPanel.getMoment();
			panelMoment.assign(momentModel);

			suppressSync= false;
		}
	};
	private ForecastPanel createPanel () {
		float density = app.getView().getStage().getViewController().getScale();
		MomentHolder momentHolder = app.getModel();
		momentHolder.getMoment().moment.onChange.add(momentSyncListener);
		this.forecastPanel = new ForecastPanel(momentHolder.getLocation());
		forecastPanel.setAutoSwipeToSelection(true);
		forecastPanel.getMoment().onChange.add(panelMomentListener);
		// On first creation suppressSync still holds its initial true, so this copy does not feed
		// back into the model; sync is enabled only afterwards.
		forecastPanel.getMoment().assign(momentHolder.getMoment().moment);
		forecastPanel.sideMargin = (int)(20 * density);
		suppressSync = false;
		updateDayCount();
		Host.getInstance().getModel().getLicenseManager().changes.add(dayCountListener);
		return forecastPanel;
	}

	public ForecastPanel getPanel() {
		if (forecastPanel == null) {
			forecastPanel = createPanel();
		}
		return forecastPanel;
	}

	private Listener dayCountListener = new Listener () {
		@Override
		public void onEvent(Object event) {
			onDayCountChanged((Event)event);
		}

		public void onDayCountChanged(Event e) {
			// License changes are ignored once the app is disposing; otherwise the update is
			// deferred through the thread controller's callSoon.
			if (app.isDisposing()) return;

			if (app.getThreadController() == null) {
				throw new RuntimeException("App.glThreadController is null");
			}
			app.getThreadController().callSoon(() -> {
				updateDayCount();
				return null;
			});
			
		}
	};
	
	private void updateDayCount() {
		LicenseManager lm = Host.getInstance().getModel().getLicenseManager();
		// A locked license limits the panel to the remaining trial days, so locked with 3 days
		// left passes 3; -1 is passed when unlocked.
		int dayCount = lm.isLocked() ? lm.getTrialDaysLeft() : -1;
		forecastPanel.setLimitedDayCount(dayCount);
	}
	
	private boolean suppressSync = true;
	
	private Listener panelMomentListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onPanelMomentChanged((Event)event);
		}

		public void onPanelMomentChanged(Event e) {
			if (suppressSync) return;
			// A user change in the panel stops any running moment animation before it overwrites
			// the model moment.
			app.getView().mainView.getMomentAnimator().cancel();

			Moment panelMoment = forecastPanel.getMoment();
			Moment mainMoment = app.getModel().getMoment().moment;
			mainMoment.assign(panelMoment);
		}
	};

	/**
	 * Returns the current panel without creating one, so the result is null before getPanel or
	 * after dispose.
	 */
	public ForecastPanel peekPanel() {
		return forecastPanel;
	}
}
