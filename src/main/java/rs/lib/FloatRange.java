/*
 * A mutable pair of floats with derived values: length, middle, thirds, containment and a random
 * value. Nothing keeps min at or below max, so a reversed range gives a negative length and
 * contains nothing.
 */
package rs.lib;

/**
 * A closed range of floats, from min to max.
 */
public class FloatRange {
    private float min;
    private float max;

    public FloatRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public void set(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getLength() {
        return max - min;
    }

    public float getMiddle() {
        return (min + max) / 2;
    }

    /**
     * The points a third and two thirds of the way, where two things share the range evenly.
     */
    public float getFirstPoint() {
        return min + (max - min) / 3;
    }

    public float getSecondPoint() {
        // Multiplies before dividing; for [0, 9] the two points are 3 and 6.
        return min + (max - min) * 2 / 3;
    }

    /**
     * A random value in the range.
     */
    public float random() {
        return rs.lib.util.RandomUtil.random(this);
    }

    public boolean contains(float value) {
        // Both ends count: contains(min) and contains(max) are true.
        return value >= min && value <= max;
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
