/*
 * An immutable pair of a float position and a value of any type, which the interpolating code
 * casts as it needs.
 */
package rs.lib;

/**
 * One key of an interpolation: the value y at the position x (a time, an angle, a level...).
 * Interpolators read the keys in ascending order of x.
 */
public class KeyFrame {
    public final float x;
    public final Object y;

    public KeyFrame(float x, Object y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "KeyFrame(" + x + ", " + y + ")";
    }
}
