/*
 * Shows a titled bar with Select and Cancel buttons while the stage is in landscape preview mode,
 * and hides itself otherwise. Visibility follows stage.landscapePreview and is checked again on
 * each landscape change of the stage and when the widget is added to a stage. Select stores the
 * previewed landscape in the location's city info. Cancel asks the app to select the landscape
 * resolved for the location. Both then clear the preview flag and hide the widget. The landscape
 * change listener is registered in the constructor and removed in doDispose.
 */
package yo.app.hud;

import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.gl.scroll.layout.LayoutAlgorithm;
import rs.lib.gl.scroll.layout.VerticalLayout;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;
import app.AppController;
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

public class LandscapePreviewWidget extends LayoutControl {
	private LandscapeHud host;
	private Listener landscapeChangeListener = (event)->{
		updateVisibility();
		
	};
	/**
	 * Compares the landscape the model resolves for the location with the one on stage, and saves
	 * nothing when they match. Otherwise the staged landscape id is written into the city info,
	 * and the location manager is invalidated and applied again, deferred to the main thread
	 * through callSoon. The preview flag is cleared right away in both branches, so the widget
	 * hides before the deferred save runs.
	 */
	private Listener selectListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onSelect((Event)e);
		}
		
		public void onSelect(Event e) {
			Location location = host.getApp().getModel().getLocation();
			LocationInfo info = location.resolveCityInfo();
			String id = location.getId();
			String landscapeId = Host.getInstance().getModel().resolveLandscapeId(id);
			YoStage stage = host.stage;
			final LocationManager manager = location.getManager();
			// Captured as a final local, so the deferred lambda stores the landscape id that was
			// on stage at press time.
			final String currentId = stage.getLandscape().info.getId();
			if (ObjectUtils.equal(landscapeId, currentId)) {
				stage.landscapePreview = false;
				updateVisibility();
			} else {
				Engine.getInstance().mainThreadController.callSoon(() -> {
					info.setLandscapeId(currentId);
					info.apply();
					manager.invalidate();
					manager.apply();
					return null;
				});
		
				stage.landscapePreview = false;
				updateVisibility();
			}
		}
	};
	
	private Listener cancelListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onCancel((Event)e);
		}
		
		public void onCancel(Event e) {
			YoStage stage = host.stage;
			AppController app = host.getApp();
			Location location = app.getModel().getLocation();
			LocationInfo info = location.getInfo();			
			String id = location.getId();
			// Asks the app to select the landscape id the model resolves for the current location
			// in place of the previewed one.
			app.selectLandscape(Host.getInstance().getModel().resolveLandscapeId(id), false);
			
			stage.landscapePreview = false;
			updateVisibility();
		}
	};
	
	public LandscapePreviewWidget(LandscapeHud host) {
		// The layout must exist before super runs, so createLayout is static and takes host as a
		// parameter instead of reading this.host.
		super(createLayout(host));
		this.host = host;
		YoStage stage = host.stage;
		
		SkinnedButton title = new SkinnedButton();
		title.setInteractive(false);
		title.init();
		title.setText(LocaleManager.translate("Landscape") + " - " + LocaleManager.translate("Preview"));
		title.apply();
		addChild(title);
		
		float scale = host.getStage().getViewController().getScale();
		
		HorizontalLayout layout = new HorizontalLayout();
		layout.setStartOffset(20 * scale);
		layout.setJustify(2);
		
		LayoutControl actionContainer = new LayoutControl(layout);
		addChild(actionContainer);

		SkinnedButton selectButton = new SkinnedButton();
		selectButton.init();
		selectButton.setText(LocaleManager.translate("Select"));
		actionContainer.addChild(selectButton);
		
		selectButton.pressEvent.add(selectListener);
		
		SkinnedButton cancelButton = new SkinnedButton();
		cancelButton.init();
		cancelButton.setText(LocaleManager.translate("Cancel"));
		actionContainer.addChild(cancelButton);
		
		cancelButton.pressEvent.add(cancelListener);
		
		actionContainer.apply();
		
		stage.onLandscapeChange.add(landscapeChangeListener);
	}
	
	@Override
	public void doDispose() {
		host.stage.onLandscapeChange.remove(landscapeChangeListener);
		super.doDispose();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateVisibility();
	}

	private static LayoutAlgorithm createLayout(LandscapeHud host) {
		float scale = host.getStage().getViewController().getScale();
		VerticalLayout result = new VerticalLayout();
		result.setStartOffset(20 * scale);
		result.setAlign(5);
		return result;
	}

	private void updateVisibility() {
		YoStage stage = host.stage;
		stage.getLandscape();
		float scale = host.getStage().getViewController().getScale();
				
		// Calling invalidate and apply right after the visibility change makes the layout
		// recompute at once.
		setVisible(stage.landscapePreview);
		invalidate();
		apply();
	}
}
