/*
 * Tracks the lowest and highest temperature together with the time each was seen. expand2 folds
 * samples into the range, and toLocalTime shifts both times from GMT to local time by longitude.
 */
package yo.lib.model.location.weather;

import rs.lib.time.TimeUtils;
import rs.lib.time.TimeValue;

/**
 * Min and max temperature points
 */
public class TemperaturePointRange {
    public TimeValue min;
    public TimeValue max;

    public TemperaturePointRange(TimeValue min, TimeValue max) {
        this.min = min;
        this.max = max;
    }

    /**
     * NaN samples are ignored, and a null end is filled in from the first sample. Strict
     * comparisons keep the earlier time on ties: 5° at t1 and then 5° at t2 leave min at t1.
     */
    public void expand2(long time, float temperature) {
        if(!Float.isNaN(temperature)) {
            if(min == null) min = new TimeValue(time, temperature);
            else if(temperature < min.number) {
                min.time = time;
                min.number = temperature;
            }

            if(max == null) max = new TimeValue(time, temperature);
            else if(temperature > max.number) {
                max.time = time;
                max.number = temperature;
            }
        }
    }

    public void toLocalTime(float decDegLon) {
        min.time = TimeUtils.gmtToLocal(min.time, decDegLon);
        // min.time is already converted here, so max is skipped when both fields hold the same
        // object (or the shift is zero), which keeps it from being shifted twice.
        if(min.time != max.time) {
            max.time = TimeUtils.gmtToLocal(max.time, decDegLon);
        }
    }

    @Override
    public String toString() {
        return "min...\n" + min + "\nmax....\n" + max;
    }
}
