/*
 * Defines the string values used for precipitation, intensity, cloud, mist and visibility, and
 * picks the most significant weather interval from a list. Priority ranks a thunderstorm at 3,
 * rain or hail at 2 and everything else at 1. pickWeatherIntervalByPriorityAndIntensity walks the
 * list keeping the highest priority and breaks ties by precipitation intensity.
 */
package yo.lib.model.weather.cwf;

import java.util.List;

import rs.lib.util.ObjectUtils;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class Cwf {
    // precipitation mode
    public static final String PRECIP_NO = "no";
    public static final String PRECIP_RAIN = "rain";
    public static final String PRECIP_SNOW = "snow";
    public static final String PRECIP_HAIL = "hail";
    // precipitation intensity
    public static final String INTENSITY_LIGHT = "light";
    public static final String INTENSITY_REGULAR = "regular";
    public static final String INTENSITY_HEAVY = "heavy";
    public static final String INTENSITY_UNKNOWN = "unknown";


    public static final String CLOUDS_CLEAR = "clear";
    public static final String CLOUDS_FAIR = "fair";
    public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
    public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
    public static final String CLOUDS_OVERCAST = "overcast";

    public static final String MIST_FOG = "fog";
    public static final String MIST_DUST = "dust";
    public static final String MIST_HAZE = "haze";
    public static final String MIST_SMOKE = "smoke";


    public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000; // 50 km
    public static final String VISIBILITY_UNLIMITED = "unlimited";
    public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
    public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
    public static final String SOURCE_PWS = "pws";
    public static final String NO_TRANSLATE = "no_translate";

    /**
     * Pick interval by priority and, for equal priority, by precipitation intensity.
     */
    public static WeatherInterval pickWeatherIntervalByPriorityAndIntensity(List<WeatherInterval> list) {
        ObjectUtils.check(!list.isEmpty(), "List empty");
        WeatherInterval res = null;
        // A single interval is returned without inspecting its weather.
        if(list.size() == 1) {
            res = list.get(0);
        }
        else {
            for (int i = 0; i < list.size(); i++) {
                WeatherInterval interval = list.get(i);
                if(res == null) {
                    res = interval;
                }
                else {
                    // The kept interval is replaced when the candidate has strictly higher
                    // priority. At equal priority it is also replaced when the kept one has rain,
                    // snow or hail and compareIntensity of kept versus candidate is negative.
                    // Other ties keep the earlier interval. Example: for snow, rain, hail, rain is
                    // kept after the second step because 2 > 1, and hail then replaces rain only
                    // if that comparison is negative.
                    int p1 = getPriority(res.getWeather());
                    int p2 = getPriority(interval.getWeather());
                    boolean precip1 = res.getWeather().sky.precipitation.isRain() || res.getWeather().sky.precipitation.isSnow() || res.getWeather().sky.precipitation.isHail();
                    if(p2 == p1 && precip1) {
                        int c = WeatherUtil.compareIntensity(res.getWeather().sky.precipitation.intensity, interval.getWeather().sky.precipitation.intensity);
                        if(c < 0) {
                            res = interval;
                            // Skips the priority test, which cannot hold here because the
                            // priorities are equal.
                            continue;
                        }
                    }
                    if(p2 > p1) res = interval;
                }
            }
        }
        return res;
    }

    /**
     * Get priority of weather.
     */
    public static int getPriority(MomentWeather w) {
        // A thunderstorm outranks every precipitation mode.
        if(w.sky.thunderstorm.have()) return 3;
        return getPrecipPriority(w.sky.precipitation.mode);
    }

    /**
     * A switch on a String throws NullPointerException for null, so precip must be non-null; snow,
     * no precipitation and any unlisted mode all give 1.
     */
    public static int getPrecipPriority(String precip) {
        int r = 1;
        switch (precip) {
            case PRECIP_RAIN:
                r = 2;
                break;
            case PRECIP_HAIL:
                r = 2;
                break;
            case PRECIP_SNOW:
                r = 1;
                break;
        }
        return r;
    }
}
