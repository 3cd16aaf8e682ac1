/*
 * Derives the UI color scheme, a map of text and background colors and alphas, from the sky's
 * cloud state and the sun's elevation, and pushes it to the root view controller. start()
 * subscribes to model changes and applies a scheme at once; each later change posts a DeferredCall
 * that reruns updateColors. updateColors fills a scheme with fillSkyColors for the current cloud
 * value and, while clouds are changing, for the next one too, blending the two by the transition
 * phase. Each scheme starts as a copy of the fixed default, day or night map and is then
 * overridden with colors taken from the sky.
 */
package yo.app.view;

import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.color.ColorConverter;
import rs.lib.color.ColorUtils;
import rs.lib.color.HslColor;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.thread.DeferredCall;
import rs.lib.util.FloatFormatter;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

public class UiSchemeController {
	/**
	 * Sun elevation thresholds: at or above twilightAltitude the day scheme is used, below it the
	 * night scheme.
	 */
	private static float horizonAltitude = 0;
	private static float twilightAltitude = -7;

	private ViewController target;
	private YoStage stage;
	/**
	 * The one map handed to applyScheme on every update; from and to are scratch maps for cloud
	 * transitions.
	 */
	private HashMap<String, Object> currentColors;
	private HashMap<String, Object> defaultColors;
	private HashMap<String, Object> fromColors;
	private HashMap<String, Object> toColors;
	private final DeferredCall updateRequest;
	private final Runnable updateTask = () -> updateColors();

	private HashMap<String, Object> dayColors;
	private String[] schemeKeys = { "alpha", "color"
		, "backgroundAlpha", "backgroundColor", "denseBackgroundAlpha"
		, "minorColor"
		, "darkBackgroundAlpha", "darkBackgroundColor", "highlightColor"
	};

	private HashMap<String, Object> nightColors;

	/**
	 * Shared scratch HSL value; each rgbToHsl overwrites it, so the reads and writes in
	 * fillSkyColors must stay in sequence.
	 */
	HslColor colorHelper = new HslColor();

	private Listener<Event> modelListener = event -> {
		requestUpdate();
	};

	public UiSchemeController(ViewController rootController, YoStage stage) {
		target = rootController;
		this.stage = stage;
		currentColors = new HashMap<String, Object>();
		fromColors = new HashMap<String, Object>();
		toColors = new HashMap<String, Object>();

		HashMap<String, Object> map = defaultColors = new HashMap<String, Object>();
		map.put("color", 0xffffff);
		map.put("alpha", 1f);
		map.put("minorColor", 0xffffff);
		// This base background alpha is reached only through the overcast scheme, which copies
		// defaultColors.
		float a = DisplayConfig.isSpecialDevice && !AppLog.fileLogging ? 0.8f : 0.6f;
		map.put("backgroundAlpha", a); map.put("backgroundColor", 0xacb0b5);
		map.put("darkBackgroundAlpha", a); map.put("darkBackgroundColor", 0x8c9096);
		map.put("denseBackgroundAlpha", 0.9f);
		map.put("highlightColor", 0x67a130);

		map = dayColors = new HashMap<String, Object>();
		map.put("color", 0xffffff);
		map.put("alpha", 1f);
		map.put("minorColor", 0xffffff);
		a = DisplayConfig.isSpecialDevice && !AppLog.fileLogging ? 0.9f : 0.65f;
		map.put("backgroundAlpha", a); map.put("darkBackgroundAlpha", a);
		map.put("backgroundColor", 0x5e97c2); map.put("darkBackgroundColor", 0x6186a3);
		map.put("denseBackgroundAlpha", 0.9f);
		map.put("highlightColor", 0x67a130);

		map = nightColors = new HashMap<String, Object>();
		map.put("color", 0xeeeeee);
		// The night alpha 0.6 is also the lower end of the dusk and overcast fades.
		map.put("alpha", 0.6f);
		map.put("minorColor", 0xeeeeee);
		map.put("backgroundAlpha", 0.55f); map.put("backgroundColor", 0x202020);
		map.put("darkBackgroundAlpha", 0.55f); map.put("darkBackgroundColor", 0);
		map.put("denseBackgroundAlpha", 0.9f);
		map.put("highlightColor", 0x67a130);

		updateRequest = new DeferredCall(updateTask, "UiSchemeController");
	}

	public void stop() {
		stage.getModel().onChange.remove(modelListener);
	}

	public void start() {
		stage.getModel().onChange.add(modelListener);
		updateColors();
	}

	/**
	 * Model changes go through the DeferredCall rather than calling updateColors directly.
	 */
	private void requestUpdate () {
		updateRequest.postCallback();
	}

	private void updateColors() {
		WeatherSky skyWeather = stage.getModel().momentModel.weather.sky;

		String cloudsKey = skyWeather.clouds.getValue();
		String cloudsNextKey = skyWeather.cloudsNext.getValue();
		float fraction = skyWeather.getCloudsTransitionPhase();

		// Phase 0 means no cloud transition, so only the current cloud value is computed.
		if (fraction == 0) {
			fillSkyColors(currentColors, cloudsKey);
		}
		else {
			fillSkyColors(fromColors, cloudsKey);
			fillSkyColors(toColors, cloudsNextKey);
			// Blending rewrites only six keys, so alpha, denseBackgroundAlpha and highlightColor
			// come from the from scheme; focusColor is copied separately because it is not among
			// schemeKeys.
			copyScheme(fromColors, currentColors);
			currentColors.put("focusColor", fromColors.get("focusColor"));
			blendSchemes(fromColors, toColors, currentColors, fraction);
		}

		target.applyScheme(currentColors);
		target.clearChanged();
	}

	private void fillSkyColors(HashMap<String, Object> target, String value) {
		MomentModel momentModel = stage.getModel().momentModel;
		MomentWeather weather = stage.getModel().getWeather();
		double sunAltiude = momentModel.astro.sunMoonState.sunPosition.elevation;
		// focusColor switches to the darker value once the sun is more than 1 below the horizon.
		target.put("focusColor",	sunAltiude < -1 ? 0x1b3853 : 0x2b6794);
		// Overcast skies return before the landscape is read, so they need no landscape.
		if (ObjectUtils.equal(value, "overcast")) {
			int overcastLight = stage.getModel().light.getOvercastSheetLightColor();
			ColorConverter.rgbToHsl(overcastLight, colorHelper);
			float lightness = colorHelper.getLightness();
			// The overcast top color tinted by the sheet light gives the hue; saturation is fixed
			// at 0.2 and lightness scaled by 0.9 and clamped to 0.15..0.65, then the dark variant
			// is 0.12 lower with a floor of 0.05.
			ColorConverter.rgbToHsl(ColorUtils.multiply(SkyModel.TOP_OVERCAST_COLOR, overcastLight), colorHelper);
			colorHelper.setSaturation(0.2f);
			float l = colorHelper.getLightness() * 0.9f;
			if (l > 0.65f) l = 0.65f;
			if (l < 0.15f) l = 0.15f;
			colorHelper.setLightness(l);
			int backgroundColor = ColorConverter.hslToRgb(colorHelper);
			l -= 0.12f;
			if (l < 0.05f) l = 0.05f;
			colorHelper.setLightness(l);
			int darkBackgroundColor = ColorConverter.hslToRgb(colorHelper);
			copyScheme(defaultColors, target);
			target.put("backgroundColor", backgroundColor);
			target.put("darkBackgroundColor", darkBackgroundColor);
			target.put("backgroundAlpha", 0.65f);
			target.put("darkBackgroundAlpha", 0.65f);
			// Dim overcast light fades text alpha: lightness 0.75 maps to 1 and 0.3 to the night
			// alpha 0.6.
			if (lightness <= 0.75f) {
				target.put("alpha", FloatFormatter.mapRange(lightness, 0.75f, 0.3f, 1f, (Float)nightColors.get("alpha")));
			}
			return;
		}

		Landscape landscape = stage.getLandscape();
		if (landscape == null) throw new IllegalStateException("landscape is null");
		SkyModel skyModel = landscape.getView().getSkyModel();
		// The day branch covers the sun from -7 up, including dusk.
		boolean isDay = sunAltiude >= twilightAltitude;
		float colorFactor;
		if (isDay) {
			copyScheme(dayColors, target);
			colorFactor = 0.5f;
			float backgroundAlpha = (Float)dayColors.get("backgroundAlpha");
			if (ObjectUtils.equal(value, "clear")) {
				backgroundAlpha = 0.45f;
			}
			else if (ObjectUtils.equal(value, "partlyCloudy")) {
				colorFactor = FloatFormatter.mapRange((float)sunAltiude, 5, 3, 0.5f, 0.3f);
				backgroundAlpha = 0.8f;
			}
			// colorFactor picks a point on the sky gradient: 0.5 gives ratio (int)(127.5) = 127.
			ColorConverter.rgbToHsl(skyModel.findGradientColorForRatio((int)(255 * colorFactor)), colorHelper);
			// Below 9 the day scheme fades towards night: k = (9 - sun) / 16, so sun at 1 gives k
			// = 0.5, text alpha 1 - 0.4 × 0.5 = 0.8 and background alpha scaled by 0.6.
			if (sunAltiude < 9) {
				float k = (float)((sunAltiude - 9) / (twilightAltitude - 9));
				target.put("alpha", 1 - (1 - (Float)nightColors.get("alpha")) * k);
				backgroundAlpha *= 1 - k * 0.8f;
			}
			target.put("backgroundAlpha", backgroundAlpha);
			float alphaMax = DisplayConfig.isSpecialDevice && !AppLog.fileLogging ? 0.7f : 0.8f;
			float alphaMin = 0.65f;
			float darkAlpha = FloatFormatter.mapRange(weather.visibility.resolveDistance(), 600f, 1500f, alphaMin, alphaMax);
			// Mostly cloudy replaces the alphas set above with one value mapped from the sun
			// elevation (0.8 at 5 down to 0.6 at 2) and returns before the shared day tail.
			if (ObjectUtils.equal(value, "mostlyCloudy")) {
				colorFactor = FloatFormatter.mapRange((float)sunAltiude, 10, 5, 0.4f, 0.2f);
				colorHelper.setSaturation(colorFactor);
				float l = colorHelper.getLightness() * 0.9f;
				colorHelper.setLightness(l);
				int backgroundColor = ColorConverter.hslToRgb(colorHelper);
				l -= 0.1f;
				if (l < 0.15f) l = 0.15f;
				colorHelper.setLightness(l);
				int darkBackgroundColor = ColorConverter.hslToRgb(colorHelper);
				darkAlpha = FloatFormatter.mapRange((float)sunAltiude, 5, 2, 0.8f, 0.6f);
				target.put("backgroundAlpha", darkAlpha);
				target.put("darkBackgroundAlpha", darkAlpha);

				target.put("backgroundColor", backgroundColor);
				target.put("darkBackgroundColor", darkBackgroundColor);
				return;
			}
			// Saturation is capped at 0.5; except for partly cloudy, lightness drops by 0.1, and
			// the second color is 0.15 darker still.
			if (colorHelper.getSaturation() > 0.5f) colorHelper.setSaturation(0.5f);
			colorFactor = colorHelper.getLightness();
			if (!ObjectUtils.equal(value, "partlyCloudy")) {
				colorFactor -= 0.1f;
				colorHelper.setLightness(colorFactor);
			}
			int darkBackgroundColor = ColorConverter.hslToRgb(colorHelper);
			colorHelper.setLightness((float)(colorFactor - 0.15));
			int backgroundColor = ColorConverter.hslToRgb(colorHelper);
			// Both alphas get 0.05 added, so clear sky at full day goes from 0.45 to 0.5.
			target.put("backgroundAlpha", (float)(backgroundAlpha + 0.05));
			target.put("darkBackgroundAlpha", (float)(backgroundAlpha + 0.05));

			// The key backgroundColor gets the lighter color and darkBackgroundColor the one 0.15
			// darker, despite the local names.
			target.put("backgroundColor", darkBackgroundColor);
			target.put("darkBackgroundColor", backgroundColor);
		}
		else {
			// This branch runs only when the sun is below -7, so colorFactor is 1 here.
			colorFactor = (float)(sunAltiude > twilightAltitude ? (sunAltiude - horizonAltitude) / (twilightAltitude - horizonAltitude) : 1);
			copyScheme(nightColors, target);
			ColorConverter.rgbToHsl(skyModel.findGradientColorForRatio(0), colorHelper);
			// Night backgrounds start from the gradient's first color: background is 0.15 lighter,
			// dark background returns to the original lightness.
			float l = colorHelper.getLightness() + 0.15f;
			colorHelper.setLightness(l);
			int backgroundColor = ColorConverter.hslToRgb(colorHelper);
			colorHelper.setLightness((float)(l - 0.15));
			int darkBackgroundColor = ColorConverter.hslToRgb(colorHelper);
			if (sunAltiude > twilightAltitude) {
				backgroundColor = ColorUtils.lerp(0x4c525a, backgroundColor, colorFactor);
				darkBackgroundColor = ColorUtils.lerp(0x3d4044, darkBackgroundColor, colorFactor);
			}
			target.put("backgroundColor", backgroundColor);
			target.put("darkBackgroundColor", darkBackgroundColor);
		}
	}

	/**
	 * Colors are interpolated by k and alphas mapped from the 0..1 range, while color and
	 * minorColor switch from a to b at k = 0.5; with k = 0.25 and alphas 0.45 and 0.8 the result
	 * is 0.5375.
	 */
	private void blendSchemes (HashMap<String, Object> a, HashMap<String, Object> b, HashMap<String, Object> result, float k) {
		if (a.get("backgroundColor") == null) throw new IllegalStateException("missing a.backgroundColor");
		if (b.get("backgroundColor") == null) throw new IllegalStateException("missing b.backgroundColor");
		result.put("backgroundColor", ColorUtils.lerp((Integer)a.get("backgroundColor"), (Integer)b.get("backgroundColor"), k));
		result.put("darkBackgroundColor", ColorUtils.lerp((Integer)a.get("darkBackgroundColor"), (Integer)b.get("darkBackgroundColor"), k));
		result.put("backgroundAlpha", FloatFormatter.mapRange(k, 0, 1, (Float)a.get("backgroundAlpha"), (Float)b.get("backgroundAlpha")));
		result.put("darkBackgroundAlpha", FloatFormatter.mapRange(k, 0, 1, (Float)a.get("darkBackgroundAlpha"), (Float)b.get("darkBackgroundAlpha")));
		result.put("color", k < 0.5 ? a.get("color") : b.get("color"));
		result.put("minorColor", k < 0.5 ? a.get("minorColor") : b.get("minorColor"));
	}

	/**
	 * Copies the nine schemeKeys; a key missing in source becomes a null entry in target, and
	 * focusColor is never copied.
	 */
	private void copyScheme(HashMap<String, Object> source, HashMap<String, Object> target) {
		int i, n = schemeKeys.length;
		for(i = 0; i < n; i++) {
			String key = schemeKeys[i];
			target.put(key, source.get(key));
		}
	}

}
