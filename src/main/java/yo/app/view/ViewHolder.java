/*
 * Holds the app's view objects: the rendering surface component, the current landscape hud, a wait
 * screen and the main view. showView picks a hud class for the device type and inserts it at the
 * bottom of the renderer's stage. dispose tears down the hud and then the surface.
 */
package yo.app.view;

import rs.lib.DisplayConfig;
import rs.lib.display.Stage;
import rs.lib.texture.SceneRenderer;

import yo.lib.gl.ui.screen.wait.WaitScreen;

import yo.app.hud.LandscapeHud;
import yo.app.phone.AppPhoneScreenController;
import yo.app.tablet.TabletScreenController;
import yo.tv.hud.TvLandscapeHud;

import app.AppController;
import app.view.AppSurfaceView;

public class ViewHolder {
	private AppController app;

	public ViewHolder (AppController app) {
		this.app = app;
	}

	public LandscapeHud currentView;
	public AppSurfaceView component;
	public WaitScreen waitScreen;
	public MainView mainView;

	public void dispose () {
		if (currentView != null) {
			currentView.dispose();
			currentView = null;
		}

		// component is used without a null check, so dispose expects the surface to exist.
		component.dispose();
		component = null;
	}

	public void showView () {
		LandscapeHud view;
		// Special devices are checked before phones, so a device with both flags gets the TV hud.
		if (DisplayConfig.isSpecialDevice) {
			view = new TvLandscapeHud(app);
		} else if (DisplayConfig.isPhone) {
			view = new AppPhoneScreenController(app);
		} else {
			view = new TabletScreenController(app);
		}
		currentView = view;
		// Index 0 puts the hud beneath any children already on the stage; getContainer returns
		// null until the component has a renderer, so the renderer must exist by now.
		getContainer().addChildAt(view, 0);
	}
	
	public void createMainView() {
		mainView = new MainView(this, app);
	}

	public SceneRenderer getRenderer() {
		return component.renderer;
	}

	public Stage getStage() {
		return getContainer();
	}
	
	public Stage getContainer() {
		// Null while the component has no renderer; getStage passes that null on.
		return component.renderer == null ? null : component.renderer.stage;
	}
}
