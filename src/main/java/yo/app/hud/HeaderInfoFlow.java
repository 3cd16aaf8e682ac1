/*
 * Builds a column of header controls (a state widget, a landscape preview widget, a weather state
 * panel and a visibility indicator) under one "info-flow" control, and positions the visible ones
 * below a given top. The constructor hooks a visibility and a resize listener on each item, so any
 * change invalidates the flow and the host and rechecks whether the flow is shown; dispose unhooks
 * them. layoutItems centers items on phones; on larger screens it fits each item between the time
 * indicator and the info panel's inspector folder, dropping lower when the row is too narrow.
 * Weather taps open weather settings and error taps show an alert dialog, but only when the app's
 * fragment is a MainFragment.
 */
package yo.app.hud;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.scroll.layout.VerticalLayout;
import rs.lib.locale.LocaleManager;

import yo.activity.MainFragment;
import yo.app.moment.MomentHolder;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class HeaderInfoFlow {
	public Control infoFlow;
	/**
	 * Insertion order is the stacking order used by layoutItems, so the tip panel, added last,
	 * ends up lowest.
	 */
	private ArrayList<Control> items;
	private LandscapePanel locationPanel;
	private VisibilityIndicator tipPanel;
	private LandscapePreviewWidget secondaryPanel;
	private WeatherStatePanel weatherPanel;
	/**
	 * Source of the app, stage, header flicker, info panel, live button and time indicator that
	 * placement and visibility depend on.
	 */
	private LandscapeHud host;

	public HeaderInfoFlow(LandscapeHud host) {
		this.items = new ArrayList();
		

		this.host = host;
		MomentHolder momentHolder = host.getApp().getModel();

		VerticalLayout vl = new VerticalLayout();
		vl.setAlign(5);

		Control flow = new Control();
		flow.name = "info-flow";
		this.infoFlow = flow;

		this.locationPanel = new StateWidget(this.host.getApp());
		this.items.add(this.locationPanel);

		this.secondaryPanel = new LandscapePreviewWidget(this.host);
		this.items.add(this.secondaryPanel);

		MomentModel moment = momentHolder.getMoment();

		this.weatherPanel = new WeatherStatePanel(moment);

		FeatureFlags features = Host.getInstance().getPreferences();
		// Error feedback shows only when the preference flag is set and neither file logging nor
		// profiling is on.
		this.weatherPanel.showWeatherErrorFeedback = features.getBoolean("show_weather_error_feedback") && (!AppLog.fileLogging) && (!AppLog.profiling);

		this.items.add(this.weatherPanel);
		this.weatherPanel.setHudReadConflict(this.host.getConflictSpacer());

		// Both listeners are registered only for a MainFragment, which keeps the MainFragment cast
		// inside onWeatherAction valid.
		boolean isMainFragment = host.getApp().getFragment() instanceof MainFragment;

		this.weatherPanel.setEditable(isMainFragment);

		if(isMainFragment) {
			this.weatherPanel.onAction.add(this.onWeatherAction);
			
			this.weatherPanel.onErrorAction.add(this.errorListener);
		} 

		this.tipPanel = new VisibilityIndicator(host);

		ViewController vc = this.host.getStage().getViewController();

		this.items.add(this.tipPanel);

		int n = this.items.size();
		for (int i = 0; i < n; i++) {
			Control c = (Control)this.items.get(i);
			c.onVisibleChange.add(this.visibilityListener);
			c.onResize.add(this.resizeListener);
			flow.addChild(c);
		}

		// Any movement of the header flicker cancels a pending press on the weather panel, so a
		// drag of the sliding header does not end as a tap.
		this.host.getHeader().getFlicker().onPosition.add(this.pressListener);
		updateVisibility();
	}

	public void dispose() {
		int n = this.items.size();
		for (int i = 0; i < n; i++) {
			Control control = (Control)this.items.get(i);
			control.onVisibleChange.remove(this.visibilityListener);
			control.onResize.remove(this.resizeListener);
			control.dispose();
		}

		this.items.clear();
		this.items = null;

		this.weatherPanel.onAction.remove(this.onWeatherAction);
		this.weatherPanel.onErrorAction.remove(this.errorListener);

		this.locationPanel = null;
		this.tipPanel = null;
		this.secondaryPanel = null;
		this.weatherPanel = null;

		this.host.getHeader().getFlicker().onPosition.remove(this.pressListener);
	}

	/**
	 * Each visible item goes at the running y, which after every item is reset to top plus the
	 * heights and gaps stacked so far; hidden items take no space.
	 */
	public void layoutItems(float top) {
		boolean isRtl = LocaleManager.isRtl;

		float scale = this.host.getStage().getViewController().getScale();

		VerticalLayout vl = new VerticalLayout();
		vl.setAlign(5);

		Control flow = new Control();
		flow.name = "info-flow";

		// Spacing scales with the view controller, e.g. scale 2 gives a gap of 8 and a pad of 32.
		float gap = 4.0F * scale;
		float pad = 16.0F * scale;
		float stageWidth = this.host.getWidth();

		boolean bindRight = true;
		float flowHeight = 0.0F;

		// The LIVE button plays the beam-me button's part in the layout.
		SkinnedButton beamMeButton = this.host.getSceneView().getLiveButton();
		// A fresh button keeps the row fallbacks below computable when the scene view has no live
		// button.
		if (beamMeButton == null) beamMeButton = new SkinnedButton();
		float y = top;
		int n = this.items.size();
		for (int i = 0; i < n; i++) {
			Control c = (Control)this.items.get(i);
			if (c.isVisible()) {
				boolean legacy = false;

				if (c == this.tipPanel) {
					Control tp = this.tipPanel;
					if (tp.isVisible()) {
						// The tip panel spans the stage minus four pads (e.g. 1080 - 4 * 32 = 952)
						// and is later forced below the live button whatever row the fitting
						// chose.
						this.tipPanel.setWidth(stageWidth - 4.0F * pad);
						legacy = true;
					}
				}
				// Centered on the stage; phones keep this x.
				float x = stageWidth / 2.0F - c.getWidth() / 2.0F;
				if (DisplayConfig.isPhone) {
					if (bindRight) {
						bindRight = false;
					}
				} else {
					// The inspector folder is the info panel anchor; without one the whole width
					// is free.
					Control infoPanelRight = this.host.getInfoPanel().getInspectorFolder();
					if (infoPanelRight == null) {
						infoPanelRight = new Control();
						infoPanelRight.setX(stageWidth);
					}

					// Width the info panel takes at the right edge; zero when there is no
					// inspector folder.
					float rightInset = stageWidth - infoPanelRight.getX();

					TimeIndicator timeIndicator = this.host.getControls().getIndicator();
					float timeLabelLeft = timeIndicator.getX();
					float timeLabelRight = timeIndicator.getWidth() + timeLabelLeft;

					// Fitting cascade: if the item is wider than the space right of the time
					// indicator, try the live button's row; if the space right of the button is
					// too narrow too, go just below the button; if even the full width minus the
					// inset fails, drop the inset and go below the info panel. E.g. stage 1000,
					// timeLabelRight 300, inset 200, pad 16 leaves 468, so a 500-wide item leaves
					// the first row.
					if (stageWidth - (timeLabelRight + rightInset + 2.0F * pad) < c.getWidth()) {
						float beamMeLeft = beamMeButton.getX();
						float beamMeRight = beamMeButton.getWidth() + beamMeLeft;
						y = beamMeButton.getY();
						if (stageWidth - (beamMeRight + rightInset + 2.0F * pad) < c.getWidth()) {
							y = beamMeButton.getY() + beamMeButton.getHeight() + gap;
							if (stageWidth - (0.0F + rightInset + 2.0F * pad) < c.getWidth()) {
								rightInset = 0.0F;
								y = infoPanelRight.getY() + infoPanelRight.getHeight() + gap;
							}
						}
					}
					// Centers the item in the span from timeLabelRight + pad to stage - inset -
					// pad: with the numbers above and a 200-wide item, 468 / 2 + 316 - 100 = 450,
					// so it covers 450 to 650 around the span's center 550.
					x = (stageWidth - (rightInset + timeLabelRight + 2.0F * pad)) / 2.0F + (timeLabelRight + pad) - c.getWidth() / 2.0F;
					// Keeps the right edge one pad left of the folder, then the left edge inside
					// the stage.
					if (c.getWidth() + x > infoPanelRight.getX() - pad) {
						x = infoPanelRight.getX() - pad - c.getWidth();
					}
					if (x < 0.0F) {
						x = 0.0F;
					}
				}
				if (legacy) {
					y = beamMeButton.getY() + beamMeButton.getHeight() + gap;
				}
				c.setX((int)x);
				c.setY((int)y);

				// The trailing gap is counted too, so the flow's height is the sum of height + gap
				// over the visible items.
				flowHeight = c.getHeight() + gap + flowHeight;
				y = top + flowHeight;
			}
		}
		this.infoFlow.setHeight(flowHeight);
	}

	private Listener onWeatherAction = new Listener() {
		public void onEvent(Object e) {
			handle((Event)e);
		}
		public void handle(Event e) {
			Location location = HeaderInfoFlow.this.host.getApp().getModel().getLocation();
			// A geo location whose location id is not yet known does not open settings.
			if ((location.isGeoLocation()) && (location.getGeoLocationInfo().getLocationId() == null)) return;

			// Settings open later on the main thread through callSoon, not inside the event
			// callback.
			Engine.getInstance().mainThreadController.callSoon(()->{
				MainFragment mainFragment = (MainFragment)HeaderInfoFlow.this.host.getApp().getFragment();
				mainFragment.openWeatherSettings();
				return null;
			});
		}
	};
	private Listener errorListener = new Listener() {
		public void onEvent (Object e) {
			// The error is read when the event fires and captured for the deferred dialog.
			TaskError error = HeaderInfoFlow.this.weatherPanel.getCurrentError();
			Engine.getInstance().mainThreadController.callSoon(()->{
				Activity activity = HeaderInfoFlow.this.host.getApp().getActivity();
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setTitle(LocaleManager.translate("Error"));
				String s = error.getUserMessage();
				// The user-facing message is preferred; the raw error message is the fallback.
				if (s == null) {
					s = error.getMessage();
				}
				b.setMessage(s);

				b.create().show();

				return null;
			});
		}
	};
	private Listener visibilityListener = (e)->invalidateLayout();
	private Listener resizeListener = (e)->invalidateLayout();
	private Listener pressListener = new Listener() {
		public void onEvent(Object e) {
			handle((Event)e);
		}
		public void handle(Event e) {
			HeaderInfoFlow.this.weatherPanel.cancelPress();
		}
	};

	public void refresh() {
		updateVisibility();
	}

	private void updateVisibility() {
		// Shown only on a special device or with GMT correction enabled, and only while the host's
		// layout state is 0.
		boolean visible = (DisplayConfig.isSpecialDevice || GmtCorrectionStore.isEnabled()) && this.host.getLayoutState() == 0;
		this.infoFlow.setVisible(visible);
	}

	/**
	 * Shared by visibility and resize changes: marks the flow and the host for relayout and
	 * reapplies the visibility rule.
	 */
	private void invalidateLayout() {
		this.infoFlow.invalidate();
		this.host.invalidate();
		updateVisibility();
	}
}
