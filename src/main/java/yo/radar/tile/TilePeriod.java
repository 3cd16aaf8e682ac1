/*
 * Represents the time of one radar frame as a start and end in milliseconds. Both values equal the
 * given time, so each period is a single instant. It also holds a date label and an HH:mm label
 * that are formatted once, at construction. Equality and hashing use only the two millisecond
 * values, so the public isNow and layer fields do not affect them.
 */
package yo.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.util.ObjectUtils;

public class TilePeriod {

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm",
            new Locale("ru"));
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public boolean isNow;

    public RadarLayer layer;

    private final long startMillis;

    private final long endMillis;

    private final String dateLabel;

    private final String timeLabel;

    public TilePeriod(long timeMillis) {
        // Start and end are both equal to timeMillis.
        startMillis = timeMillis - 0L;
        endMillis = timeMillis + 0L;

        dateLabel = DATE_FORMAT.format(new Date(startMillis));
        // SimpleDateFormat.format accepts a Long here and treats it as epoch milliseconds, the
        // same as the Date used on the line above.
        timeLabel = TIME_FORMAT.format(startMillis);
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    @Override
    public int hashCode() {
        // Adds the two hashes, so periods with equal start and end hash the same.
        return Long.valueOf(startMillis).hashCode() + Long.valueOf(endMillis).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TilePeriod)) {
            return false;
        }
        TilePeriod other = (TilePeriod) o;
        return startMillis == other.getStartMillis() && endMillis == other.getEndMillis();
    }

    @Override
    public String toString() {
        String s = dateLabel;
        // The pattern has 16 characters; a label of any other length goes to ObjectUtils.check
        // with a false condition.
        if (s.length() != DATE_FORMAT.toPattern().length()) {
            ObjectUtils.check(s.length() == DATE_FORMAT.toPattern().length(), "Invalid format " + s);
        }
        return String.format("%s, isNow=%b", s, isNow);
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    /**
     * Returns the same value as getStartMillis.
     */
    public long getTimestamp() {
        return startMillis;
    }
}
