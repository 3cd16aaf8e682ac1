/*
 * Describes a span of time from start to end that carries one MomentWeather, with an optional link
 * to the next interval so that intervals can form a chain. updateTime and requestId are public
 * fields that travel with the interval. toString prints this interval and a shallow view of the
 * next one.
 */
package yo.lib.model.location.weather;

import rs.lib.text.Indenter;
import rs.lib.time.TimeUtils;

import yo.lib.model.weather.model.MomentWeather;

public class WeatherInterval {
    public long updateTime;

    /**
     * Id of the request to which this weather is associated.
     */
    public String requestId;
    /**
     * Start of this momentWeather time interval
     */
    private long myStart;
    private long myEnd;
    private WeatherInterval myNext;
    private MomentWeather myWeather;

    public WeatherInterval() {
        myWeather = new MomentWeather();
    }

    /**
     * The copy shares the source's weather object and its next link instead of cloning them;
     * updateTime and requestId keep their default values.
     */
    public WeatherInterval(WeatherInterval momentWeather) {
        myStart = momentWeather.myStart;
        myEnd = momentWeather.myEnd;
        myNext = momentWeather.myNext;

        myWeather = momentWeather.getWeather();
    }

    public void dispose() {

    }

    public MomentWeather getWeather() {
        return myWeather;
    }

    @Override
    public String toString() {
        // Only one level of the chain is printed, because the next interval uses toStringShallow
        // and does not recurse into its own next.
        String result = toStringShallow();

        if(myNext != null) {
            StringBuilder b = new StringBuilder(result);
            b.append("\nnext...\n").append(Indenter.instance.indent(myNext.toStringShallow()));
            result = b.toString();
        }

        return result;
    }

    public String toStringShallow() {
        StringBuilder b = new StringBuilder();
        b.append("start=").append(TimeUtils.toDisplayString(myStart));
        b.append("\nend=").append(TimeUtils.toDisplayString(myEnd));
        b.append("\nweather...\n").append(Indenter.instance.indent(getWeather().toString()));
        return b.toString();
    }

    public long getStart() {
        return myStart;
    }

    public void setStart(long start) {
        this.myStart = start;
    }

    public long getEnd() {
        return myEnd;
    }

    public void setEnd(long end) {
        myEnd = end;
    }

    public WeatherInterval getNext() {
        return myNext;
    }

    public void setNext(WeatherInterval next) {
        myNext = next;
    }
}
