/*
 * Shows one weather condition as a sprite taken from a texture array indexed by the int constants
 * declared at the end of the class. selectWeather asks the shared WeatherIconPicker for an index
 * and then records the precipitation chance. select swaps the main sprite's texture and, for rain,
 * snow or thunderstorm frames, shows a second cloud sprite over it. updateRainAlpha fades both
 * sprites when the chance is low. The static helpers classify indices, and the static block builds
 * a name for every index.
 */
package yo.lib.gl.ui.weather;

import rs.lib.gl.control.Control;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.TextureRegion;

import yo.lib.gl.GlResources;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherIcon extends Control {
	/**
	 * Index currently shown: -1 until the first visible select, and left unchanged when an
	 * invisible index is selected.
	 */
	public int frameIndex = -1;
	public static final float HORIZONTAL_PADDING = 2.0f;
	public static final double TRANSPARENT_PRECIPITATION_CHANCE = 0.5;
	/**
	 * NaN means no known chance, which keeps full opacity.
	 */
	private float myPrecipitationChance = Float.NaN;
	private TextureSprite2 myImage = null;
	private TextureSprite2 myPrecipitationCloud = null;
	/**
	 * Indexed by the constants below, so it must reach at least THUNDERSTORM_CLOUD, the highest
	 * index select reads.
	 */
	private TextureRegion[] myTextures;

	public WeatherIcon(TextureRegion[] textures) {
		myTextures = textures;
	}

	public void selectWeather(MomentWeather w, boolean night) {
		WeatherIconPicker picker = GlResources.getInstance().getIconPicker();
		int index = picker.pickForDayTime(w, night);
		select(index);
		// Runs after select so the fade is worked out for the new frame; with no precipitation the
		// chance becomes NaN.
		setPrecipitationChance(w.sky.precipitation.have() ? w.sky.precipitation.probability : Float.NaN);
	}

	private void select(int index) {
		// -1 comes from the picker when there is no weather data; both -1 and UNSUPPORTED hide the
		// whole control.
		boolean visible = index != UNSUPPORTED && index != -1;
		setVisible(visible);
		// Re-selecting the frame already shown does nothing, so its alpha is not reset.
		if (!visible || frameIndex == index) {
			return;
		}
		frameIndex = index;
		TextureRegion texture = myTextures[index];
		if (myImage == null) {
			myImage = new TextureSprite2(texture);
			myImage.setFiltering(1);
			addChild(myImage);
		} else {
			myImage.setTexture(texture);
		}
		// Reset to opaque; only precipitation and thunderstorm frames are faded again by
		// updateRainAlpha below.
		myImage.setAlpha(1);
		// THUNDERSTORM is not covered by isPrecipitation yet still gets a cloud overlay: it uses
		// THUNDERSTORM_CLOUD, while rain and snow use PRECIPITATION_CLOUD.
		if (isPrecipitation(index) || index == THUNDERSTORM) {
			// adding cloud
			if (myPrecipitationCloud == null) {
				texture = myTextures[PRECIPITATION_CLOUD];
				myPrecipitationCloud = new TextureSprite2(texture);
				myPrecipitationCloud.setFiltering(1);
				addChild(myPrecipitationCloud);
			}
			int cloudIndex = PRECIPITATION_CLOUD;
			if (index == THUNDERSTORM) {
				cloudIndex = THUNDERSTORM_CLOUD;
			}
			myPrecipitationCloud.setTexture(myTextures[cloudIndex]);
			myPrecipitationCloud.setVisible(true);
			updateRainAlpha();
		} else {
			if (myPrecipitationCloud != null) {
				myPrecipitationCloud.setVisible(false);
			}
		}
		// The control's size follows the main sprite only, not the cloud.
		setSize(myImage.getWidth(), myImage.getHeight());
	}

	public void setPrecipitationChance(float precipitationChance) {
		// NaN never equals itself, so setting NaN always recomputes the alpha.
		if (myPrecipitationChance == precipitationChance)
			return;
		myPrecipitationChance = precipitationChance;
		updateRainAlpha();
	}

	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}

	/**
	 * Example: a chance of 0.3 on a RAIN frame gives 0.6 to both sprites, while 0.8 or NaN gives
	 * 1. On other frames the main sprite stays at 1, but the cloud still takes the computed alpha
	 * even while hidden.
	 */
	private void updateRainAlpha() {
		float alpha = 1;
		if (!Float.isNaN(myPrecipitationChance)) {
			if (myPrecipitationChance <= TRANSPARENT_PRECIPITATION_CHANCE) {
				alpha = 0.6f;
			}
		}
		if (myImage != null) {
			myImage.setAlpha(isPrecipitation(frameIndex) || frameIndex == THUNDERSTORM ? alpha : 1);
		}
		if (myPrecipitationCloud != null) {
			myPrecipitationCloud.setAlpha(alpha);
		}
	}

	/**
	 * Copies only the frame; the other icon's precipitation chance and fade are not taken over.
	 */
	public void copyFrom(WeatherIcon another) {
		select(another.frameIndex);
	}

	/**
	 * Rain ranks above snow, and every other index scores 0.
	 */
	public static int getImportanceIndex(int weatherIconIndex) {
		if (isRain(weatherIconIndex)) {
			return 5; // higher index means more important
		}
		if (isSnow(weatherIconIndex)) {
			return 4;
		}
		return 0;
	}

	/**
	 * Light, regular and heavy map to 0, 1 and 2 for both rain and snow; any other index gives -1.
	 */
	public static int getIntensityIndex(int weatherIconIndex) {
		if (weatherIconIndex == LIGHT_RAIN || weatherIconIndex == LIGHT_SNOW) {
			return 0;
		}
		if (weatherIconIndex == RAIN || weatherIconIndex == SNOW) {
			return 1;
		}
		if (weatherIconIndex == HEAVY_RAIN || weatherIconIndex == HEAVY_SNOW) {
			return 2;
		}
		return -1;
	}

	public static boolean isRain(int weatherIconIndex) {
		return weatherIconIndex == RAIN || weatherIconIndex == LIGHT_RAIN || weatherIconIndex == HEAVY_RAIN;
	}

	public static boolean isSnow(int weatherIconIndex) {
		return weatherIconIndex == SNOW || weatherIconIndex == LIGHT_SNOW || weatherIconIndex == HEAVY_SNOW;
	}

	public static boolean isPrecipitation(int weatherIconIndex) {
		return isRain(weatherIconIndex) || isSnow(weatherIconIndex);
	}

	private static String[] ourNames;

	/**
	 * Constants are numbered from 0 in declaration order, so BOUNDS is 25 and INDEX ends at 26,
	 * the number of icons.
	 */
	private static int INDEX = 0;
	public static final int CLEAR = INDEX++;
	public static final int FAIR = INDEX++;
	public static final int PARTLY_CLOUDY = INDEX++;
	public static final int MOSTLY_CLOUDY = INDEX++;
	public static final int CLEAR_NIGHT = INDEX++;
	public static final int FAIR_NIGHT = INDEX++;
	public static final int PARTLY_CLOUDY_NIGHT = INDEX++;
	public static final int MOSTLY_CLOUDY_NIGHT = INDEX++;
	public static final int OVERCAST = INDEX++;
	public static final int LIGHT_RAIN = INDEX++;
	public static final int RAIN = INDEX++;
	public static final int HEAVY_RAIN = INDEX++;
	public static final int LIGHT_SNOW = INDEX++;
	public static final int SNOW = INDEX++;
	public static final int HEAVY_SNOW = INDEX++;
	public static final int THUNDERSTORM = INDEX++;
	public static final int UNSUPPORTED = INDEX++;
	public static final int DUST = INDEX++;
	public static final int FOG = INDEX++;
	public static final int HAZE = INDEX++;
	public static final int SMOKE = INDEX++;
	public static final int THICK_MIST = INDEX++;
	public static final int PRECIPITATION_CLOUD = INDEX++;
	public static final int THUNDERSTORM_CLOUD = INDEX++;
	public static final int LOCK = INDEX++;
	public static final int BOUNDS = INDEX++;

	static {
		// Runs after the constants above are assigned, so INDEX already holds the full count.
		// OVERCAST is named "cloudy", the same id the picker produces for it.
		String[] a = new String[INDEX];
		a[CLEAR] = "clear";
		a[FAIR] = "fair";
		a[PARTLY_CLOUDY] = "partlyCloudy";
		a[MOSTLY_CLOUDY] = "mostlyCloudy";
		a[CLEAR_NIGHT] = "clear_night";
		a[FAIR_NIGHT] = "fair_night";
		a[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
		a[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";
		a[OVERCAST] = "cloudy";
		a[LIGHT_RAIN] = "lightRain";
		a[RAIN] = "rain";
		a[HEAVY_RAIN] = "heavyRain";
		a[LIGHT_SNOW] = "lightSnow";
		a[SNOW] = "snow";
		a[HEAVY_SNOW] = "heavySnow";
		a[THUNDERSTORM] = "thunderstorm";
		a[UNSUPPORTED] = "unsupported";
		a[DUST] = "dust";
		a[FOG] = "fog";
		a[HAZE] = "haze";
		a[SMOKE] = "smoke";
		a[THICK_MIST] = "thickMist";
		a[PRECIPITATION_CLOUD] = "precipitationCloud";
		a[THUNDERSTORM_CLOUD] = "thunderCloud";
		a[LOCK] = "lock";
		a[BOUNDS] = "bounds";
		ourNames = a;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for -1 or any value outside 0 to 25.
	 */
	public static String getName(int iconCode) {
		return ourNames[iconCode];
	}

	/**
	 * Returns the shared array itself, so a caller's changes also alter what getName returns.
	 */
	public static String[] getNames() {
		return ourNames;
	}
}
