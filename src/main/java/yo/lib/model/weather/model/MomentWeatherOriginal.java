/*
 * Holder for have, expired, update time, error and source values kept beside a MomentWeather;
 * MomentWeather.isSubstituted checks only whether source is non-null.
 */
package yo.lib.model.weather.model;

import rs.lib.TaskError;

public class MomentWeatherOriginal {

    /**
     * Preserves original have flag.
     */
    public boolean have = false;

    public boolean expired = false;

    public long updateTime = 0;

    public TaskError error;

    /**
     * Preserves original source.
     */
    public String source = null;

    public void clear() {
        source = null;
        have = false;
        expired = false;
        updateTime = 0;
        error = null;
    }

    @Override
    public Object clone() {
        MomentWeatherOriginal clone = new MomentWeatherOriginal();
        clone.source = source;
        clone.have = have;
        clone.expired = expired;
        clone.updateTime = updateTime;
        // The error object is shared with the copy, not duplicated.
        clone.error = error;
        return clone;
    }

}
