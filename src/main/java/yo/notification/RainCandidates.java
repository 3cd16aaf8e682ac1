/*
 * Holds the result of one rain search: the best weather moment overall and per precipitation type,
 * the local start time found for each part of the day, and an error when nothing qualified. Static
 * helpers map a moment to its type slot and a local time to its day-part slot.
 */
package yo.notification;

import rs.lib.TaskError;
import rs.lib.time.TimeUtils;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

class RainCandidates {
    /**
     *  0 best overall
     *  1 rain
     *  2 hail
     *  3 thunderstorm
     * */
    public MomentWeather[] candidates = new MomentWeather[4];
    /**
     *  0 morning
     *  1 daytime
     *  2 evening
     *  3 night
     * */
    public long[] times = new long[4];
    public TaskError error;

    /**
     * Thunderstorm takes precedence and gives 3; otherwise rain gives 1, hail 2, and -1 when none
     * applies, so slot 0 is never returned.
     */
    public static int typeIndex(MomentWeather weather) {
        Precipitation precipitation = weather.sky.precipitation;
        int index = -1;
        if (precipitation.isRain()) index = 1;
        else if (precipitation.isHail()) index = 2;
        return weather.sky.thunderstorm.have() ? 3 : index;
    }

    /**
     * Hours 5–11 give 0, 12–16 give 1, 17–21 give 2, and 22–4 give 3; e.g. 16:59 gives 1 and 04:00
     * gives 3.
     */
    public static int dayPartIndex(long localTime) {
        int hour = TimeUtils.getHour(localTime);
        return (hour >= 5 && hour < 12)
                ? 0
                : (hour >= 12 && hour < 17)
                ? 1
                : (hour >= 17 && hour < 22)
                ? 2
                : 3;
    }

    public MomentWeather getRainCandidate() {
        return this.candidates[0];
    }

    public void setRainCandidate(MomentWeather rainCandidate) {
        this.candidates[0] = rainCandidate;
    }

    public MomentWeather getThunderstormCandidate() {
        return this.candidates[3];
    }

    public void resetTimes() {
        this.times = new long[4];
    }
}
