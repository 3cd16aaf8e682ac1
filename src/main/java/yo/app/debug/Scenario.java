/*
 * Base class for scripted debug runs. start pauses the script, calls the prepare hook and
 * schedules the deferrer, then waits through five nested callNext passes before recording
 * startTimeMs and letting the script play. loadScene stores the season and selects a landscape.
 * When the selection returns a task, the season is applied only once that task finishes; when the
 * landscape is still loading its season, applySeason waits for onSeasonLoadFinish. finishSetup
 * then sets up video capture and calls the onReady hook. While debugEnabled is true, loadScene
 * returns before doing any of this.
 */
package yo.app.debug;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.ControllerRegistry;
import rs.lib.defer.Deferrer;
import rs.lib.script.Script;
import rs.lib.task.Task2;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

import app.AppController;
import yo.app.moment.MomentHolder;

public class Scenario extends Script {
	/**
	 * Static, so one value is shared by every scenario; PromoScenario reads it too.
	 */
	protected static boolean debugEnabled = true;
	protected ScenarioRunner app;
	protected float startTimeMs;

	public Scenario(ScenarioRunner app) {
		this.app = app;
	}

	@Override
	public void start() {
		super.start();

		// Play is held off until the innermost deferred callback below turns it back on.
		setPlay(false);

		prepare();

		Deferrer deferrer = ControllerRegistry.instance.currentController().getDeferrer();
		deferrer.schedule();

		// Each nested callNext runs a deferrer pass after the one before it, with one more
		// schedule inside the first, so the fifth callback records startTimeMs and resumes play.
		deferrer.callNext(() -> {
			deferrer.schedule();
			deferrer.callNext(() -> {
				deferrer.callNext(() -> {
					deferrer.callNext(() -> {
						deferrer.callNext(() -> {
							startTimeMs = System.currentTimeMillis();
							setPlay(true);
							return null;
						});
						return null;
					});
					return null;
				});
				return null;
			});
			return null;
		});
	}

	protected void prepare() {
		
	}

	protected void loadScene(String landscapeId, String seasonId) {
		if (debugEnabled) return;

		AppController host = app.getApp();
		// Kept in a field because applySeason may run later, from finishListener, after this call
		// has returned.
		this.seasonId = seasonId;

		if (landscapeId != null) {
			Task2 task = host.glSelectLandscape(landscapeId, true);
			if (task != null) {
				// When a task exists, the season is applied only from its finish signal, so it is
				// never applied twice here.
				task.getOnFinishSignal().add(finishListener);
				return;
			}
		}

		applySeason();
	}

	private String seasonId;

	private Listener finishListener = event -> {
		applySeason();
	};

	private void applySeason() {
		AppController host = app.getApp();

		if (seasonId != null) {
			MomentHolder holder = host.getModel();
			Location location = holder.getLocation();
			MomentModel momentModel = holder.getMoment();
			momentModel.day.setDebugSeasonId(seasonId);
		}
		YoStage stage = host.getView().currentView.stage;
		stage.getStageModel().apply();
		Landscape landscape = stage.getLandscape();
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new Listener() {
				@Override
				public void onEvent(Object event) {
					onSeasonLoaded((Event)event);
				}
				public void onSeasonLoaded(Event e) {
					// The listener removes itself on its first call, so finishSetup runs once for
					// each season load it waited on.
					landscape.onSeasonLoadFinish.remove(this);
					finishSetup();
				}
			});
		}
		else {
			finishSetup();
		}
	}

	private void finishSetup() {
		AppController app = this.app.getApp();
		YoStage stage = app.getView().currentView.stage;
		Landscape landscape = stage.getLandscape();
		landscape.setupVideoCapture("daySwipe");
		onReady();
	}

	protected void onReady() {

	}
}
