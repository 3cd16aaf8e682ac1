/*
 * Runs a debug overlay for the landscape screen. enable subscribes to option changes, and each
 * change runs refreshPanel on the app thread. refreshPanel builds the header's row of buttons the
 * first time debug options are enabled and afterwards only toggles their visibility. It also calls
 * setDebugActive, which either pins the clock, a summer season and bundled promo weather JSON into
 * the moment model, or clears all of them and returns to live time. The buttons open a
 * precipitation intensity dialog or send one-letter special events to the current landscape.
 */
package yo.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.json.JsonUtil;
import rs.lib.sound.DebugLabel;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import app.AppController;
import app.R;
import yo.app.hud.LandscapeHud;
import yo.app.moment.MomentHolder;
import yo.host.ui.PresetAdapter;
import yo.host.settings.HostDebugOptions;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.part.Precipitation;

public class DebugPanel {
	private LayoutControl panel;

	/**
	 * Holds the last value applied by setDebugActive, so repeated option events with the same
	 * value do nothing.
	 */
	private boolean debugActive = false;

	/**
	 * Cached after the first successful read and time adjustment; later activations reuse the
	 * adjusted object instead of reading the asset again.
	 */
	private JSONObject currentJson;
	private JSONObject forecastJson;

	private AppController app;
	private String sceneId;
	private DebugLabel panelHandle;

	public DebugPanel(AppController app) {
		this.app = app;
		sceneId = "seagull1";
	}
	
	public void enable() {
		Options.getRead().onChange.add(optionsListener);
		refreshPanel();
	}
	
	public void disable() {
		// Only the options subscription and the label handle are released here; the panel stays in
		// the header with its current visibility until the next enable runs refreshPanel.
		Options.getRead().onChange.remove(optionsListener);
		if (panelHandle != null) {
			panelHandle.release();
			panelHandle = null;
		}
	}

	private void refreshPanel() {
		LandscapeHud hud = app.getView().currentView;
		// Debug mode follows isPanelRequested while the panel's visibility follows isEnabled, so
		// the two options are read independently.
		setDebugActive(HostDebugOptions.isPanelRequested());
		if (HostDebugOptions.isEnabled()) {
			// The panel and its DebugLabel are created once and kept; later refreshes reuse them.
			if (panel == null) {
				panel = createPanel();
				panelHandle = new DebugLabel(app.getSoundManager());
				hud.getHeader().addChild(panel);
			}
			panel.setVisible(true);
		} else if (panel != null) {
			panel.setVisible(false);
			// The hud is invalidated only when the panel is being hidden.
			hud.invalidate();
		}
	}

	private LayoutControl createPanel() {
		// Offsets are multiplied by the view controller's scale, so a scale of 2 gives a start
		// offset of 10 and padding of 20.
		float density = app.getView().getContainer().getViewController().getScale();
		HorizontalLayout layout = new HorizontalLayout();
		layout.setStartOffset(5 * density);
		layout.setJustify(7);
		layout.setPadding(10 * density);

		LayoutControl panel = new LayoutControl(layout);
		panel.name = "Debug Panel";

		// The five buttons are set up the same way and added left to right, labelled pr, a, b, q
		// and w, each with its own press listener.
		SkinnedButton button = new SkinnedButton();
		button.init();
		button.ensureTextField().setText("pr");
		button.setAlignment(SkinnedButton.ALIGN_CENTER);
		button.pressEvent.add(precipDialogListener);
		panel.addChild(button);

		button = new SkinnedButton();
		button.init();
		button.ensureTextField().setText("a");
		button.setAlignment(SkinnedButton.ALIGN_CENTER);
		button.pressEvent.add(landscapeListener);
		panel.addChild(button);

		button = new SkinnedButton();
		button.init();
		button.ensureTextField().setText("b");
		button.setAlignment(SkinnedButton.ALIGN_CENTER);
		button.pressEvent.add(refreshListener);
		panel.addChild(button);

		button = new SkinnedButton();
		button.init();
		button.ensureTextField().setText("q");
		button.setAlignment(SkinnedButton.ALIGN_CENTER);
		button.pressEvent.add(eventQListener);
		panel.addChild(button);

		button = new SkinnedButton();
		button.init();
		button.ensureTextField().setText("w");
		button.setAlignment(SkinnedButton.ALIGN_CENTER);
		button.pressEvent.add(eventWListener);
		panel.addChild(button);

		return panel;
	}

	private Listener optionsListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent(Event event) {
			// The change is posted with callSoon, so refreshPanel runs on the app's thread
			// controller rather than on whatever thread fired the option change.
			app.getThreadController().callSoon(() -> {
				refreshPanel();
				return null;
			});
		}
	};

	private Listener locationListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent (Event event) {
			if (app.tutorialTask != null) {
				app.getController().getTutorial().stop();
			}
		}
	};

	/**
	 * Building and showing the Android dialog is posted to the engine's main thread controller
	 * instead of running inside the press handler.
	 */
	private Listener precipDialogListener = event -> Engine.getInstance().mainThreadController.callSoon(() -> {
		showPrecipDialog();
		return null;
	});

	private Listener landscapeListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent (Event event) {
			Landscape landscape = app.getView().currentView.stage.getLandscape();
		}
	};

	private Listener refreshListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent (Event event) {
			Landscape landscape = app.getView().currentView.stage.getLandscape();
			Engine.getInstance().mainThreadController.callSoon(() -> null);
		}
	};

	private Listener eventQListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent (Event event) {
			Landscape landscape = app.getView().currentView.stage.getLandscape();
			// The button's own letter is passed to the landscape as a special event; the w button
			// does the same with "w".
			landscape.specialEvent("q");
		}
	};

	private Listener eventWListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent (Event event) {
			Landscape landscape = app.getView().currentView.stage.getLandscape();
			landscape.specialEvent("w");
		}
	};

	private Listener eventEListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent (Event event) {
			Landscape landscape = app.getView().currentView.stage.getLandscape();
			landscape.specialEvent("e");
		}
	};

	private Listener eventRListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
		public void handleEvent (Event event) {
			Landscape landscape = app.getView().currentView.stage.getLandscape();
			landscape.specialEvent("r");
		}
	};

	public LayoutControl getPanel() {
		return panel;
	}

	public void showPrecipDialog () {
		Context c = app.getContext();
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View list = inflater.inflate(R.layout.simple_list_layout, null);
		final ListView listView = (ListView) list.findViewById(R.id.list);
		PresetAdapter adapter = new PresetAdapter(c, R.layout.dummy_list_item, R.id.dummy_list_item, new PresetAdapter.PresetItem[] {
			new PresetAdapter.PresetItem("default", "default"),
			new PresetAdapter.PresetItem("light", "light"),
			new PresetAdapter.PresetItem("regular", "regular"),
			new PresetAdapter.PresetItem("heavy", "heavy")
		});
		listView.setAdapter(adapter);
		// Choosing default sets the precipitation error to "notProvided" and leaves mode and
		// intensity as they were; any other item clears the error, sets mode to snow only when no
		// mode is set, and uses the item value as the intensity. The controller is then
		// invalidated, not applied.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			PresetAdapter.PresetItem presetItem = (PresetAdapter.PresetItem)listView.getAdapter().getItem(position);
			String mode = presetItem.value;
			MomentWeatherController c1 = app.getModel().getMoment().weatherController;
			// The weather controller must already hold debug weather, since its sky is read
			// without a null check.
			Precipitation p = c1.getDebugWeather().sky.precipitation;
			boolean isDefault = ObjectUtils.equal(mode, "default");
			p.error = isDefault ? "notProvided" : null;
			if (!isDefault) {
				if (p.mode == null) p.mode = "snow";
				p.intensity = mode;
			}
			c1.invalidate();
		});

		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setView(list);
		AlertDialog dialog = b.create();
		dialog.show();
	}

	private void setDebugActive (boolean value) {
		// Returning on an unchanged value means the clock, season and JSON are switched only when
		// the mode actually flips.
		if (debugActive == value) 
			return;
		
		debugActive = value;

		MomentHolder holder = app.getModel();
		Location location = holder.getLocation();
		MomentModel mm = holder.getMoment();
		float timeZone = mm.moment.getTimeZone();
		// Switching off resets the fixed now to 0, returns the moment to live time, clears the
		// debug season and both weather overrides, then invalidates and applies the whole model.
		if (!value) {
			TimeUtils.setFixedNow(0);
			mm.moment.goLive();
			mm.moment.invalidateCache();
			mm.day.setDebugSeasonId(null);
			location.weather.current.setDebugJson(null);
			location.weather.forecast.setDebugJson(null);
			mm.invalidateAll();
			mm.apply();
		}
		else {
			// The zone is cast to int before it is scaled, so a +5.5 zone subtracts 5 hours
			// (18,000,000 ms) from the pinned 07:20 local time.
			long delta = TimeUtils.fromYmdHms(2014, 4, 15, 7, 20, 0) - (int) timeZone * 3600000L;
				TimeUtils.setFixedNow(delta);
				AppLog.log("TimeUtil.debugGmt=" + delta + ", timeZone=" + timeZone);
				mm.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
				mm.moment.invalidateCache();
				mm.moment.notifyChanged();
				
				// now is read after setFixedNow, so the cached current JSON is adjusted against
				// the pinned time.
				long now = TimeUtils.getNow();
				if (currentJson == null) {
					try {
						currentJson = JsonUtil.readAssetObject("weather/currentForPromo.js");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A failed read leaves the cache null, so the next activation tries the asset
					// again.
					if (currentJson == null) return;
					DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, now);
				}
				location.weather.current.setDebugJson(currentJson);
	
				if (forecastJson == null) {
					try {
						forecastJson = JsonUtil.readAssetObject("weather/forecastForPromo.js");
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (forecastJson == null) return;
					DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, timeZone);
				}
				location.weather.forecast.setDebugJson(forecastJson);
			// Both overrides reach the model in a single invalidate and apply at the end.
			mm.invalidateAll();
			mm.apply();
		}
	}

	/** The panel's view; null while the panel is not shown. */
	public LayoutControl getView() {
		return panel;
	}
}
