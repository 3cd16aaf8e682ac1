/*
 * Builds and tears down the header HUD around a single ButtonBar. createPanels initialises the
 * bar, installs the header location panel's button as the bar's background view, and attaches two
 * helpers that are handed this controller. getOrCreateButtonBar builds all of this only on first
 * use. disposePanels releases the panel and helpers but keeps the bar reference.
 */
package yo.app.hud;

import app.AppController;

public class HudController {
	private AppController app;
	private ButtonBar buttonBar;
	private HeaderLocationButton2 headerPanel;
	private LandscapeGuideHelper adHolder;
	private MenuButton avHolder;
	public int menuGap = 14;

	public HudController(AppController app) {
		this.app = app;
	}

	public ButtonBar createPanels() {

		ButtonBar buttonBar = new ButtonBar(this.app);
		buttonBar.init();
		this.buttonBar = buttonBar;

		this.headerPanel = new HeaderLocationButton2(this.app, buttonBar);
		buttonBar.setHeaderView(this.headerPanel.getButton());

		this.adHolder = new LandscapeGuideHelper(this);
		adHolder.attach();

		this.avHolder = new MenuButton(this);
		avHolder.attach();

		return buttonBar;
	}
	
	public void disposePanels() {
		if (headerPanel != null) {

			headerPanel.dispose();
		}
		if (adHolder != null) {
			adHolder.detach();

		}
		if (avHolder != null) {
			avHolder.dispose();
		}
	}
	
	public HeaderLocationButton2 getHeaderPanel() {
		return headerPanel;
	}
	
	public LandscapeGuideHelper getAdHolder() {
		return adHolder;
	}
	
	public AppController getApp() {
		return app;
	}
	
	public ButtonBar getButtonBar() {
		return buttonBar;
	}

	public ButtonBar getOrCreateButtonBar() {
		if (buttonBar == null) {
			buttonBar = createPanels();
		}
		return buttonBar;
	}

}
