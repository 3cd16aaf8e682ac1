/*
 * Pairs a millisecond time value with a float number, which toString prints together.
 */
package rs.lib.time;

public class TimeValue {
    public long time = 0;
    public float number;

    public TimeValue(long time, float number) {
        this.time = time;
        this.number = number;
    }

    @Override
    public String toString() {
        return "time: " + time + ", number=" + number;
    }

}
