/*
 * Builds the app's stage and keeps its egg-hunt state in step with stored settings. createStage
 * wires the host's moment, renderer, sound manager and role into a new stage and decides whether
 * egg hunt is enabled. onStart loads stored egg-hunt values into the model and then subscribes a
 * listener that saves them on every change. onStop removes that listener. onStart reads the stage
 * field, so createStage must have run first.
 */
package app.view;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.texture.SceneRenderer;
import app.AppController;
import yo.host.model.settings.EggHuntSettings;
import yo.host.settings.GmtCorrectionStore;
import yo.host.skin.YoStageController;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.repository.Options;

public class AppStageController extends YoStageController {
	/**
	 * Reads the model from the current stage when the event fires. It saves the model and applies
	 * the write options later on the main thread through callSoon.
	 */
	private Listener eggHuntListener = (Listener<Event>) event -> {
		EggHuntModel model = stage.getModel().eggHuntModel;
		Engine.getInstance().mainThreadController.callSoon(() -> {
			EggHuntSettings.save(model);
			Options.getWrite().apply();
			return null;
		});
	};
	private AppController host;

	public AppStageController(AppController host) {
		this.host = host;
	}

	@Override
	protected YoStage createStage() {
		SceneRenderer renderer = (SceneRenderer) this.host.getView().getRenderer();
		YoStage stage = new YoStage(this.host.getModel().getMoment(), renderer, this.host.getSoundManager());
		stage.name = "YoStage App";
		if (this.host.getFragment() != null) {
			stage.activityContext = this.host.getFragment().getActivity();
		}
		YoStageModel stageModel = stage.getModel();
		stageModel.name = "YoStage App";
		stageModel.clipDir = "clip";
		stage.getStageModel().appRole = this.host.getRole();
		stage.setParallaxEnabled(!DisplayConfig.isSpecialDevice);
		this.setWaitController(this.host.getLocationQueue());
		this.stage = stage;
		// Egg hunt is enabled only when the day is notable for argument 4, haveFun is true, and
		// the host role is neither 3 nor 2.
		stageModel.eggHuntModel.setEnabled(stageModel.momentModel.day.isNotableDate(4) && stageModel.haveFun() && host.getRole() != 3 && host.getRole() != 2);

		return stage;
	}

	@Override
	public void onStop() {
		if (this.stage == null) {
			return;
		}
		EggHuntModel eggHuntModel = this.stage.getModel().eggHuntModel;
		// Checking has() first means a stop with no matching start never tries to remove a
		// listener that was never added.
		if (eggHuntModel.onChange.has(this.eggHuntListener)) {
			eggHuntModel.onChange.remove(this.eggHuntListener);
		}
		super.onStop();
	}

	@Override
	protected void onStageInit() {
		// On special devices parallax stays off as createStage set it; elsewhere the stored
		// preference replaces the default of true.
		if (!DisplayConfig.isSpecialDevice) {
			this.stage.setParallaxEnabled(GmtCorrectionStore.isParallaxEnabled());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EggHuntModel eggHuntModel = this.stage.getModel().eggHuntModel;
		// Loading happens before the listener is added, so any change event fired by the load
		// itself does not trigger a save.
		EggHuntSettings.load(eggHuntModel);
		eggHuntModel.onChange.add(this.eggHuntListener);
	}
}
