/*
 * Owns the scenarios and plays them in turn. The constructor builds the scenario array, applies a
 * metric English locale and refreshes the host location manager. playNext cancels the running
 * scenario and starts the next one, wrapping back to the first. loadJson reads the bundled weather
 * JSON that scenarios push into the model.
 */
package yo.app.debug;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.json.JsonUtil;
import rs.lib.script.Script;
import rs.lib.util.ObjectUtils;

import app.AppController;
import yo.app.LocaleManager;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

public class ScenarioRunner {
	/**
	 * Public so scenarios can read from it; PromoScenario takes city 0 from it.
	 */
	public LocaleManager.LocaleInfo config;
	private Script[] scenarios;
	private int scenarioIndex;
	private Script currentScenario;
	private AppController app;

	public ScenarioRunner(AppController app) {
		this.app = app;

		long duration = (long)(50000 * AppLog.logScale);
		scenarios = new Script[] {
			new PromoScenario(this),
		};

		scenarioIndex = 0;
		String expectedLocationId = "2640729";
		if (!ObjectUtils.equal(app.getModel().getLocation().getResolvedId(), expectedLocationId)) {
		}

		LocaleManager.LocaleInfo info = new LocaleManager.LocaleInfo();
		info.language = "en_uk";
		info.localeTag = "en";
		info.units = "metric";
		config = info;

		LocaleManager.applyLocale(config);
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		locationManager.invalidate();
		locationManager.apply();
	}

	public void playNext() {
		if (currentScenario != null) {
			currentScenario.cancel();
		}

		// The wrap is checked before use and the index rises after start, so with the one scenario
		// here every call cancels and restarts index 0.
		if (scenarioIndex == scenarios.length) scenarioIndex = 0;

		currentScenario = scenarios[scenarioIndex];
		currentScenario.start();
		
		scenarioIndex++;
	}

	public void restart() {
		playNext();
	}
	
	
	public JSONObject loadJson(String name) {
		String path = "weather/" + name + ".js";
		JSONObject json = null;
		try {
			json = JsonUtil.readAssetObject(path);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Read errors are only printed; a null result then fails with a RuntimeException naming
		// the asset path, for example "weather/currentForPromo.js".
		if (json == null) throw new RuntimeException("json load error, path: " + path);
		return json;
	}

	public AppController getApp() {
		return app;
	}

}
