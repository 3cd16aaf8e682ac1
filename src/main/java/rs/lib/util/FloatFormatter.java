/*
 * Stateless float helpers for mapping between ranges, taking fraction parts, writing decimal text
 * and testing whether a rotation crosses an angle. Text uses US symbols, so the decimal separator
 * is always a dot.
 */
package rs.lib.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Float helpers: mapping a value from one range to another, fractions and angles, and text with a
 * fixed number of decimals.
 */
public final class FloatFormatter {
    /** Up to three decimals, dot as separator, no grouping: 0.5, 12.125. */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));

    private static final float TWO_PI = (float) (Math.PI * 2);

    private FloatFormatter() {
    }

    /**
     * Maps value from [from0, from1] to [to0, to1], clamped to the ends: mapRange(5, 0, 10, 0,
     * 100) gives 50, mapRange(20, 0, 10, 0, 100) gives 100. from0 may be above from1.
     */
    public static float mapRange(float value, float from0, float from1, float to0, float to1) {
        if (from0 == from1) {
            // A zero-width source range becomes a step: a value below from0 gives to0, and a value
            // at or above it gives to1.
            return value < from0 ? to0 : to1;
        }
        // With from0 above from1 the divisor is negative, and k still runs from 0 to 1 going from
        // from0 to from1: mapRange(2, 10, 0, 0, 100) gives 80.
        float k = (value - from0) / (from1 - from0);
        if (k < 0) {
            k = 0;
        } else if (k > 1) {
            k = 1;
        }
        return to0 + (to1 - to0) * k;
    }

    /**
     * The part after the point, with the sign of the value: 2.75 gives 0.75, -2.75 gives -0.75.
     */
    public static float fractionPart(float value) {
        // The int cast truncates toward zero, which is why the sign carries over.
        return value - (int) value;
    }

    /**
     * Text with at most the given number of decimals, dot as separator: format(1.23456f, 3) gives
     * "1.235", format(2f, 3) gives "2".
     */
    public static String format(float value, int decimals) {
        if (Float.isNaN(value)) {
            return "NaN";
        }
        StringBuilder pattern = new StringBuilder("0");
        // Zero or negative decimals give the pattern "0", which means whole numbers. Three
        // decimals give "0.###", which drops trailing zeros. DecimalFormat rounds half-even, so
        // 0.125 with two decimals gives "0.12".
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('#');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Whether a rotation from prev to current (angles in [0, 2pi), moving backwards when
     * backwards is set, by less than a full turn) passes the given angle. Reaching the angle
     * counts; starting on it does not.
     */
    public static boolean isAngleCrossed(float prev, float current, float angle, boolean backwards) {
        float moved;
        float toAngle;
        if (backwards) {
            // Both distances are measured in the direction of rotation and wrapped into [0, 2pi).
            // Forward from 0.1 to 0.5 with angle 0.3 gives moved 0.4 and toAngle 0.2, so the angle
            // is crossed.
            moved = normalize(prev - current);
            toAngle = normalize(prev - angle);
        } else {
            moved = normalize(current - prev);
            toAngle = normalize(angle - prev);
        }
        // toAngle 0 means the rotation started on the angle, and that case is excluded.
        return toAngle != 0 && toAngle <= moved;
    }

    private static float normalize(float a) {
        // Java's % keeps the sign of the dividend, so negative results need a full turn added: -1
        // becomes about 5.28.
        a = a % TWO_PI;
        if (a < 0) {
            a += TWO_PI;
        }
        return a;
    }
}
