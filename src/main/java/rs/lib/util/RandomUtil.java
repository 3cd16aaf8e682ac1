/*
 * Thin wrappers over one shared java.util.Random: ranged floats and ints, uniform picks from
 * arrays and lists, and a weighted pick that sums the WeightedItem weights and walks them.
 */
package rs.lib.util;

import java.util.List;
import java.util.Random;

import rs.lib.FloatRange;

/**
 * Random numbers and picks for animations and town life.
 */
public final class RandomUtil {
    private static final Random random = new Random();

    private RandomUtil() {
    }

    /**
     * A float in [min, max).
     */
    public static float random(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    public static float random(FloatRange range) {
        return random(range.getMin(), range.getMax());
    }

    /**
     * An int from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        // An empty or reversed range gives min; otherwise max - min + 1 values, so randomInt(2, 4)
        // gives 2, 3 or 4.
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    public static <T> T pick(T[] items) {
        // An empty array or list makes nextInt throw IllegalArgumentException.
        return items[random.nextInt(items.length)];
    }

    public static int pick(int[] items) {
        return items[random.nextInt(items.length)];
    }

    public static <T> T pick(List<T> items) {
        return items.get(random.nextInt(items.size()));
    }

    /**
     * Picks an item with a chance in proportion to its weight and returns what its supplier makes.
     */
    public static Object weightedRandom(List<WeightedItem> items) {
        float total = 0;
        for (WeightedItem item : items) {
            total += item.weight;
        }
        // With weights 1 and 3, r in [0, 4) lands on the first item below 1 and on the second
        // otherwise.
        float r = random(0, total);
        for (WeightedItem item : items) {
            r -= item.weight;
            if (r < 0) {
                return item.get();
            }
        }
        // Reached when a zero total or rounding leaves r at 0 or above; an empty list gives null.
        return items.isEmpty() ? null : items.get(items.size() - 1).get();
    }
}
