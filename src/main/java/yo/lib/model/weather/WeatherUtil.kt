/*
 * Turns one MomentWeather snapshot into short display strings for temperature, wind, sky,
 * humidity, visibility, pressure, dew point and update time. Most formatters first check
 * weather.have, the field's own error and in several cases expiry, and fall back to "?" or an
 * empty string. Numbers are formatted through the UnitFormatter singleton's current unit system,
 * and labels go through LocaleManager translations. The update-time text rests on
 * getWeatherAgeSec, which both formatUpdateTimeWhen and isUpdatedJustNow call. Rain and snow rates
 * map to the intensity words "light", "regular" and "heavy", which compareIntensity ranks.
 */
package yo.lib.model.weather

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import rs.lib.AppLog
import rs.lib.download.OfflineState
import rs.lib.locale.LocaleManager
import rs.lib.time.TimeUtils2
import rs.lib.time.TimeUtils
import rs.lib.unit.UnitFormatter
import rs.lib.unit.Units
import rs.lib.util.ObjectUtils
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.yodata.YoNumber

object WeatherUtil {
	@JvmField
	var TEMPERATURE_UNKNOWN = "?"
	/**
	 * Maps rain rate to intensity.
	 * @param rate rain rate
	 * @return intensity value (light, regular or heavy), null if we can't decide
	 */
	@JvmStatic
	fun mapRainRateToIntensity(rate_: Float?): String? {
		var rate = rate_!!
		if (rate.isNaN()) return null
		// A negative rate is logged and clamped to 0, so it ends in the null result below, just as
		// NaN does.
		if (rate < 0) {
			AppLog.logSevere("rate < 0")
			rate = 0f
		}
		if (rate == 0f) return null
		// Upper bounds are inclusive: 0.5 and 1 give "light", 3 and 4 give "regular", and 4.5
		// gives "heavy".
		return if (rate <= 1) "light" else if (rate <= 4) "regular" else "heavy"
	}

	/**
	 * @param rate snow rate
	 * @return intensity, null if we can't decide
	 */
	fun mapSnowRateToIntensity(rate: Float?): String? {
		// Snow rates use exactly the rain thresholds.
		return mapRainRateToIntensity(rate)
	}

	@JvmStatic
	@JvmOverloads
	fun formatTemperature(weather: MomentWeather, withPostfix: Boolean, forceDegree: Boolean = false): String {
		val t = weather.temperature
		return formatTemperature(weather, t, withPostfix, forceDegree)
	}

	@JvmStatic
	fun formatTemperature(weather: MomentWeather, tem: YoNumber, withPostfix: Boolean, forceDegree: Boolean): String {
		// Data past expiry is still shown while the device is offline; online, expired data gives
		// TEMPERATURE_UNKNOWN.
		return if (weather.have && (!weather.isExpired() || OfflineState.isOffline())) {
			if (tem.error == null) formatTemperature(tem.value, withPostfix, forceDegree) else TEMPERATURE_UNKNOWN
		}
		else TEMPERATURE_UNKNOWN

	}

	@JvmStatic
	fun formatTemperature(value: Float, withPostfix: Boolean, forceDegree: Boolean): String {
		// Without forceDegree, metric values get no suffix and non-metric ones get "°";
		// withPostfix replaces either with the unit postfix from Units.
		var postfix = if (!forceDegree && UnitFormatter.getInstance().unitSystem.isMetric) "" else "°"

		if (withPostfix) {
			postfix = Units.getPostfix(UnitFormatter.getInstance().unitSystem.getUnitId("temperature"))
		}
		val temperature = UnitFormatter.getInstance().formatValue("temperature", value, false)
		return temperature + postfix
	}

   @JvmStatic
   fun formatFeelsLike(weather: MomentWeather): String {
      var like = LocaleManager.translate("Feels like") + " "
      val temperature = weather.feelsLikeTemperature
      // Unlike formatTemperature, expiry is not checked here, and "°" is always appended.
      if ((temperature.error == null) && weather.have) {
         like += UnitFormatter.getInstance().formatValue("temperature", temperature.value, false) + "°"
      } else {
         like += "?"
      }
      return like
   }

	@JvmStatic
	fun formatDescription(weather: MomentWeather): String {
		val skyDescription = weather.sky.description
		var text: String
		// A missing or errored description gives the translated "Description" followed by " ?"; a
		// description marked isNoTranslate is shown exactly as stored.
		if (skyDescription.error != null || !weather.have) {
			text = LocaleManager.translate("Description") + " ?"
		} else {
			text = skyDescription.value
			if (!skyDescription.isNoTranslate) {
				text = SkyDescriptionLocale.get(text)
			}
		}
		return text
	}

	@JvmStatic
	fun formatWindSpeed(weather: MomentWeather): String {
		var text: String
		val wind = weather.wind
		val speed = wind.speed.value

		// Calm is tested only after availability, so expired calm data still shows "?".
		if (!weather.have || weather.isExpired() || wind.error != null) {
			text = "?"
		}
		else if (wind.speed.calm) {
			text = LocaleManager.translate("Calm")
		} else {
			text = UnitFormatter.getInstance().formatValue("wind_speed", abs(speed), false)
			val gust = wind.gustsSpeed.value
			// A gust is appended as a range only when its magnitude differs from the speed by more
			// than 0.01: speed 5 and gust 8 give "5-8" plus the postfix, while gust 5.004 adds
			// nothing.
			if (!gust.isNaN() && abs(abs(speed) - abs(gust)).toDouble() > 0.01) {
				val gustString = UnitFormatter.getInstance().formatValue("wind_speed", abs(gust), false)
				// Two values that format to the same text after rounding are shown once.
				if (gustString != text) {
					text += "-$gustString"
				}
			}
			val postfix = Units.getPostfix(UnitFormatter.getInstance().unitSystem.getUnitId("wind_speed"))
			text += " $postfix"
		}
		return text
	}

	@JvmStatic
	fun formatWindDirection(weather: MomentWeather): String {
		val wind = weather.wind
		var text: String
		if (!weather.have || weather.isExpired() || wind.error != null) {
			text = ""
		} else if (wind.direction.variable) {
			text = LocaleManager.translate("Variable")
		} else {
			// Produces the abbreviated eight-point form, because compound is false.
			text = formatWindDirection(wind.direction.value, true, false)
		}
		return text
	}

	@JvmStatic
	fun formatShorterWindDirection(weather: MomentWeather): String {
		val wind = weather.wind
		var text: String
		if (!weather.have || weather.isExpired() || wind.error != null) {
			text = ""
		} else if (wind.direction.variable) {
			// The shorter form shows nothing for variable wind, instead of the translated
			// "Variable".
			text = ""
		} else {
			text = formatWindDirection(wind.direction.value, true, false)
		}
		return text
	}

	/**
	 * Formats wind direction as compass points, three of them when compound,
	 * for example: SE, or NNE
	 * @return text for wind direction
	 */
	@JvmStatic
	fun formatWindDirection(degrees: Float, abbreviate: Boolean, compound: Boolean): String {
		if (degrees.isNaN()) return ""
		val lang = LocaleManager.normalizeLocale(LocaleManager.getLocale())
		var n = LocaleManager.translate("North")
		// Each abbreviation is the first character of the translated name, with fixed overrides
		// for "pl", "uk" and "hu"; for East, the "pl" override is set before the substring and so
		// still yields "E".
		if (abbreviate) {
			n = n.substring(0, 1)
			if (lang == "pl") n = "N" else if (lang == "uk") n = "Пн"
		}
		var s = LocaleManager.translate("South")
		if (abbreviate) {
			s = s.substring(0, 1)
			if (lang == "pl") s = "S" else if (lang == "uk") s = "Пд"
		}
		var w = LocaleManager.translate("West")
		if (abbreviate) {
			w = w.substring(0, 1)
			if (lang == "pl") w = "W" else if (lang == "hu") w = "NY"
		}
		var e = LocaleManager.translate("East")
		if (abbreviate) {
			if (lang == "pl") e = "E"
			e = e.substring(0, 1)
		}
		// Sector bounds start at 11.25 degrees and step by 22.5. Anything below 11.25 or above
		// 348.75 returns north at once, and negative input is north as well.
		val half = 22.5f / 2
		if (degrees < half || degrees > 360 - half) return n
		var step = half + 22.5f
		// Full names are joined with "-", as in North-East, while abbreviations are run together.
		var divider = if (abbreviate) "" else "-"
		// With compound off, each three-point band falls through to the next check. So, for
		// example, 20 degrees reaches the step-56.25 test and returns north-east; with compound
		// on, it returns north-north-east.
		if (compound && degrees < step) return """$n$divider$n$divider$e"""
		step += 22.5f
		if (degrees < step) return """$n$divider$e"""
		step += 22.5f
		if (compound && degrees < step) return """$e$divider$n$divider$e"""
		step += 22.5f
		// Trace for 100 degrees: it fails the tests at 56.25 and 78.75 and passes at 101.25, so
		// the result is east in both modes.
		if (degrees < step) return e
		step += 22.5f
		if (compound && degrees < step) return """$e$divider$s$divider$e"""
		step += 22.5f
		if (degrees < step) return """$s$divider$e"""
		step += 22.5f
		if (compound && degrees < step) return """$s$divider$s$divider$e"""
		step += 22.5f
		if (degrees < step) return s
		step += 22.5f
		if (compound && degrees < step) return """$s$divider$s$divider$w"""
		step += 22.5f
		if (degrees < step) return """$s$divider$w"""
		step += 22.5f
		if (compound && degrees < step) return """$w$divider$s$divider$w"""
		step += 22.5f
		if (degrees < step) return w
		step += 22.5f
		if (compound && degrees < step) return """$w$divider$n$divider$w"""
		step += 22.5f
		if (degrees < step) return """$n$divider$w"""
		step += 22.5f
		if (compound && degrees < step) return """$n$divider$n$divider$w"""
		step += 22.5f
		// With compound off, the band from 326.25 to 348.75 returns north here.
		if (degrees < step) return n
		AppLog.logSevere("WindArrow, text not found for direction")
		return ""
	}

	@JvmStatic
	fun formatUpdateTime(weather: MomentWeather, showUpdated: Boolean): String {
		val title = formatUpdateTimeTitle(weather, showUpdated)
		val when_ = formatUpdateTimeWhen(weather)

		var result: String
		// A just-now age gets a colon, as in "Observed: Just now"; other ages are separated from
		// the title by a space.
		if (isUpdatedJustNow(weather)) {
			result = "$title: $when_"
		} else {
			result = "$title $when_"
		}
		return result
	}

	@JvmStatic
	fun formatUpdateTimeTitle(weather: MomentWeather, showUpdated: Boolean): String {
		val source = weather.source
		var result: String
		// Source "current" gives "Observed" only with a station id and no substitution. "forecast"
		// gives "Forecast issued", and every other case ends in "Updated".
		if (ObjectUtils.equal(source, "current")) {
			result = LocaleManager.translate("Observed")
			if (weather.stationId == null || weather.isSubstituted) {
				result = LocaleManager.translate("Updated")
			}
		}
		else if (ObjectUtils.equal(source, "nowcasting") && showUpdated) {
			result = LocaleManager.translate("Updated")
		}
		else if (ObjectUtils.equal(source, "forecast")) {
			result = LocaleManager.translate("Forecast issued")
		}
		else result = LocaleManager.translate("Updated")
		return result
	}

	@JvmStatic
	fun formatUpdateTimeWhen(weather: MomentWeather): String {
		val seconds = getWeatherAgeSec(weather)
		var result: String
		// An age of -1 means no update time and gives "?"; an age of 60 seconds or less is
		// replaced by the translated "Just now".
		if (seconds != -1L) {
			result = TimeUtils2.formatAgoDefault(seconds.toFloat())
			if (isUpdatedJustNow(weather)) result = LocaleManager.translate("Just now")
		} else {
			result = "?"
		}
		return result
	}

	@JvmStatic
	fun isUpdatedJustNow(weather: MomentWeather): Boolean {
		// A missing update time returns -1, which also counts as just now, so formatUpdateTime
		// then gives "Title: ?".
		return getWeatherAgeSec(weather) <= 60
	}

	@JvmStatic
	fun formatDewPoint(weather: MomentWeather): String {
		val dewPoint = weather.dewPoint
		val dewPointTitle = LocaleManager.translate("Dew point")
		var result: String
		if ((dewPoint.error == null) && weather.have && !weather.isExpired()) {
			val dewPointValue = UnitFormatter.getInstance().formatValue("temperature", dewPoint.value, false) + "°"
			result = "$dewPointTitle $dewPointValue"
		}
		else {
			result = "$dewPointTitle ?"
		}
		return result
	}

   @JvmStatic
   fun getWeatherAgeSec(weather: MomentWeather): Long {
      val updateTimeMs = weather.updateTime.value
      if (updateTimeMs == 0L) {
			// no update time
			return -1
		}
		// The elapsed milliseconds are floored to whole seconds: 90,500 ms gives 90. An update
		// time in the future gives a negative age, which is returned as 0.
		val elapsedSec = floor(((TimeUtils.getNow() - updateTimeMs) / 1000f).toDouble()).toLong()
		if (elapsedSec < 0) {
			// looks like weather age is broken
			return 0
		}
		return elapsedSec
   }

	@JvmStatic
	fun formatHumidity(weather: MomentWeather): String {
		var title = LocaleManager.translate("Humidity") + " "
		val humidity = weather.humidity
		return if (humidity.error == null && weather.have) {
			// The value is scaled by 100 and rounded, so 0.456 shows as "46%".
			val percent = (100 * humidity.value).roundToInt()
			title + "$percent%"
		} else {
			title + "?"
		}
	}

	@JvmStatic
	fun formatVisibility(weather: MomentWeather): String {
		val visibility = weather.visibility.raw
		val title = LocaleManager.translate("Visibility")
		return if (visibility.error == null && weather.have) {
			val distance =
				if (visibility.isUnlimited) LocaleManager.translate("Unlimited") else UnitFormatter.getInstance().formatValue("distance", visibility.distance, true)
			title + " " + distance
		} else {
			"$title ?"
		}
	}

	@JvmStatic
	fun formatPressureValue(weather: MomentWeather): String {
		val pressure = weather.pressure
		val raw = pressure.value
		val unitSystem = UnitFormatter.getInstance().unitSystem
		// The sea-level value is chosen only when the unit system's pressureLevel is "sea";
		// otherwise the station value is used.
		val value = if (ObjectUtils.equal(unitSystem.pressureLevel, "sea")) pressure.valueSea else raw
		return UnitFormatter.getInstance().formatValue("pressure", value, true)
	}

	@JvmStatic
	fun formatForecastProvider(providerId: String): String {
		var text = ""
		// An id not listed here returns an empty string.
		if ("yrno" == providerId) {
			text = LocaleManager.format("Forecast from {0}", "MET Norway")
		}
		if ("nws" == providerId) {
			text = LocaleManager.format("Forecast from {0}", "NWS")
		}
		if ("owm" == providerId) {
			text = LocaleManager.format("Forecast from {0}", "OWM")
		}
		if ("foreca" == providerId) {
			text = LocaleManager.format("Forecast from {0}", "Foreca")
		}
		return text
	}

	@JvmStatic
	fun compareIntensity(intensity0: String?, intensity1: String?): Int {
		// Ranks are light 1, regular 2, heavy 3, and 0 for null or unknown. Heavy against light
		// gives 2, and null against light gives -1.
		return getIntensityInt(intensity0) - getIntensityInt(intensity1)
	}

	@JvmStatic
	private fun getIntensityInt(intensity: String?): Int {
		when (intensity) {
			"light" -> return 1
			"regular" -> return 2
			"heavy" -> return 3
		}
		return 0
	}

}
