/*
 * Builds localized one-line labels for a moment model's sunrise, sunset and day length, each made
 * of a translated title, a space and a value. Times come from the day's sunrise/sunset data. A
 * time of zero means there is no such event, and the value then becomes the lowercased translation
 * of "Absent".
 */
package yo.lib.model.location.moment;

import java.util.Locale;

import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;
import rs.lib.Engine;

/**
 * Stores utility functions that can be used to get a meaningful representation of some MomentModel data
 */
public class MomentModelUtil {

    /**
     * Determines Sunrise display text from a model instance
     */
    public static String formatSunrise(MomentModel model) {
        long time = model.day.getSunRiseSetTime().getSunrise();
        String hours;
        // A zero sunrise time means there is no sunrise that day.
        if (time != 0) {
            hours = Engine.getInstance().getTimeFormat().formatSeconds(time, false, true);
        } else {
            hours = LocaleManager.translate("Absent").toLowerCase(Locale.getDefault());
        }
        return LocaleManager.translate("Sunrise") + " " + hours;
    }

    /**
     * Determines Sunset display text from a model instance
     */
    public static String formatSunset(MomentModel model) {
        long time = model.day.getSunRiseSetTime().getSunset();
        String hours;
        if (time != 0) {
            hours = Engine.getInstance().getTimeFormat().formatSeconds(time, false, true);
        } else {
            hours = LocaleManager.translate("Absent").toLowerCase(Locale.getDefault());
        }
        return LocaleManager.translate("Sunset") + " " + hours;
    }

    /**
     * Determines Day Length display text from a model instance
     */
    public static String formatDayLength(MomentModel model) {
        String hours;
        String result = LocaleManager.translate("Day Length");
        long sunrise = model.day.getSunRiseSetTime().getSunrise();
        long sunset = model.day.getSunRiseSetTime().getSunset();
        if (sunrise != 0 && sunset != 0) {

            // Converts each time to minutes since midnight. Seconds are dropped, so the length is
            // accurate only to the minute.
            float sunriseTime = TimeUtils.getRealHour(sunrise) * 60 + TimeUtils.getRealMinute(sunrise);
            float sunsetTime = TimeUtils.getRealHour(sunset) * 60 + TimeUtils.getRealMinute(sunset);

            // Adding 1440 before the modulo keeps the result positive when sunset falls on the
            // next day. For sunrise 06:00 (360) and sunset 18:30 (1110), the result is 750
            // minutes, shown as 12.5 hours. For sunrise 22:00 (1320) and sunset 02:00 (120), it is
            // (120+1440-1320)%1440 = 240, which is 4 hours.
            float difference = (sunsetTime + 1440 - sunriseTime) % 1440;
            hours = TimeUtils2.formatHoursVerbose(difference / 60);
        } else {
            hours = LocaleManager.translate("Absent").toLowerCase(Locale.getDefault());
        }
        return result + " " + hours;
    }

}
