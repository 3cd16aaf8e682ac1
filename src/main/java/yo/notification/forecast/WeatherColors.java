/*
 * Maps weather to sky tint colors through a cloud-based kind (1 default, 2, 3), with separate day
 * and night shades in getKindColor.
 */
package yo.notification.forecast;

import rs.lib.util.ObjectUtils;

import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherColors {
    /**
     * Returns null when no forecast interval covers the GMT time.
     */
    public static MomentWeather getWeatherForTime(ForecastWeather forecast, long moment) {
        WeatherInterval interval = forecast.findForecastIntervalForGmt(moment);
        return interval == null ? null : interval.getWeather();
    }

    /**
     * Uses day shades only. Null weather gets the default kind's color, so the result matches
     * getKindColor(kind, false).
     */
    public static int getWeatherColor(MomentWeather weather) {
        int color = -12815446;
        if (weather == null) {
            return color;
        }
        switch (getWeatherKind(weather)) {
            case 2:
                color = -11829868;
                break;
            case 3:
                color = -8156009;
                break;
        }
        return color;
    }

    public static int getKindColor(int kind, boolean night) {
        int color;
        switch (kind) {
            case 2:
                color = night ? -13548470 : -11829868;
                break;
            case 3:
                color = night ? -12893885 : -8156009;
                break;
            default:
                color = night ? -14536875 : -12815446;
        }
        return color;
    }

    // 1 = default sky, 2 = mostly cloudy, 3 = overcast
    public static int getWeatherKind(MomentWeather weather) {
        String cloudsValue = weather.sky.clouds.getValue();
        int kind = 1;
        // Checked before isOvercast, so "mostlyCloudy" yields 2 even when overcast would also be
        // true.
        if (ObjectUtils.equal(cloudsValue, "mostlyCloudy")) {
            kind = 2;
        } else if (weather.sky.isOvercast()) {
            kind = 3;
        }
        return kind;
    }
}
