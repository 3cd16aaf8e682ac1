/*
 * Turns a MomentWeather into an icon index for WeatherIcon in two stages. pickWeatherId reduces
 * the sky, precipitation, mist and visibility data to a string id. convertForDayTime maps that id
 * to a WeatherIcon constant, choosing night variants for the four ids from clear to mostly cloudy.
 * pickForDayTime chains the two, and a null id ends up as -1 while an unrecognised id becomes
 * UNSUPPORTED.
 */
package yo.lib.gl.ui.weather;

import rs.lib.AppLog;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

public class WeatherIconPicker {
	public static final int INDEX_LOCK = 22;

	public void dispose() {
	}

	public int pickForDayTime(MomentWeather weather, boolean night) {
		String icon = pickWeatherId(weather);
		return convertForDayTime(icon, night);
	}

	/**
	 * Overcast, mist, precipitation and thunderstorm ids have no night variant, and the id "mist"
	 * maps to FOG.
	 */
	public int convertForDayTime(String icon, boolean night) {
		if (icon != null)
			if ("clear".equals(icon)) {
				return night ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR;
			} else if ("fair".equals(icon)) {
				return night ? WeatherIcon.FAIR_NIGHT : WeatherIcon.FAIR;
			} else if ("partlyCloudy".equals(icon)) {
				return night ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY;
			} else if ("mostlyCloudy".equals(icon)) {
				return night ? WeatherIcon.MOSTLY_CLOUDY_NIGHT : WeatherIcon.MOSTLY_CLOUDY;
			} else if ("cloudy".equals(icon)) {
				return WeatherIcon.OVERCAST;
			} else if ("mist".equals(icon)) {
				return WeatherIcon.FOG;
			} else if ("thickMist".equals(icon)) {
				return WeatherIcon.THICK_MIST;
			} else if ("thunderstorm".equals(icon)) {
				return WeatherIcon.THUNDERSTORM;
			} else if ("lightRain".equals(icon)) {
				return WeatherIcon.LIGHT_RAIN;
			} else if ("rain".equals(icon)) {
				return WeatherIcon.RAIN;
			} else if ("heavyRain".equals(icon)) {
				return WeatherIcon.HEAVY_RAIN;
			} else if ("lightSnow".equals(icon)) {
				return WeatherIcon.LIGHT_SNOW;
			} else if ("snow".equals(icon)) {
				return WeatherIcon.SNOW;
			} else if ("heavySnow".equals(icon)) {
				return WeatherIcon.HEAVY_SNOW;
			} else if ("unsupported".equals(icon)) {
				return WeatherIcon.UNSUPPORTED;
			} else {
				return WeatherIcon.UNSUPPORTED;
			}
		// Reached only for a null id, which WeatherIcon treats as hidden.
		return -1;
	}

	/**
	 * Checks in priority order: thunderstorm, rain or hail, snow, mist type, low visibility, any
	 * other precipitation mode, then cloudiness. Returns null when weather is null or has no data.
	 */
	public String pickWeatherId(MomentWeather weather) {
		if (weather == null || !weather.have)
			return null;
		WeatherSky s = weather.sky;
		String cloudiness = s.clouds.getValue();
		String precipitationMode = s.precipitation.mode;
		String mistType = s.mist.type;
		String icon = null;
		if (s.thunderstorm.have()) {
			icon = "thunderstorm";
		} else {
			String intensity = s.precipitation.intensity;
			// Hail shares the rain icons, and an "unknown" intensity counts as regular.
			if ("rain".equals(precipitationMode) || "hail".equals(precipitationMode)) {
				if ("light".equals(intensity)) {
					icon = "lightRain";
				} else if ("regular".equals(intensity) || "unknown".equals(intensity)) {
					icon = "rain";
				} else if ("heavy".equals(intensity)) {
					icon = "heavyRain";
				} else {
					// Only a null intensity is logged; any other unrecognised value still becomes
					// unsupported without a log entry.
					if (intensity == null) {
						AppLog.log("SkyBitmapPicker, rain intensity missing");
					}
					icon = "unsupported";
				}
			} else if ("snow".equals(precipitationMode)) {
				if ("light".equals(intensity)) {
					icon = "lightSnow";
				} else if ("regular".equals(intensity) || "unknown".equals(intensity)) {
					icon = "snow";
				} else if ("heavy".equals(intensity)) {
					icon = "heavySnow";
				} else {
					if (intensity == null) {
						AppLog.log("SkyBitmapPicker, rain intensity missing");
					}
					icon = "unsupported";
				}
			} else {
				if (mistType != null) {
					icon = "mist";
				} else {
					// Example: mode "no", no mist type and a distance of 800 gives thickMist,
					// while a NaN distance skips this test.
					float visibility = weather.visibility.raw.getDistance();
					if (!Float.isNaN(visibility) && visibility < 1000) {
						icon = "thickMist";
					} else if (!(precipitationMode == null || "no".equals(precipitationMode))) {
						AppLog.logSevere("WeatherIconPicker, precipMode missing");
						icon = "unsupported";
					} else {
						// Overcast cloud cover maps to the id "cloudy", and unknown cover becomes
						// unsupported.
						if ("clear".equals(cloudiness)) {
							icon = "clear";
						} else if ("fair".equals(cloudiness)) {
							icon = "fair";
						} else if ("partlyCloudy".equals(cloudiness)) {
							icon = "partlyCloudy";
						} else if ("mostlyCloudy".equals(cloudiness)) {
							icon = "mostlyCloudy";
						} else if ("overcast".equals(cloudiness)) {
							icon = "cloudy";
						} else {
							icon = "unsupported";
						}
					}
				}
			}
		}
		return icon;
	}
}
