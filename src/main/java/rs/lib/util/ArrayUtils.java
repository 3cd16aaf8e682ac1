/*
 * Index helpers over object arrays. Equality goes through ObjectUtils.equal, and a null array has
 * no index.
 */
package rs.lib.util;

/**
 * Array lookups.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * The index of the first item equal to value, or -1.
     */
    public static int indexOf(Object[] items, Object value) {
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < items.length; i++) {
            if (ObjectUtils.equal(items[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public static int randomIndex(Object[] items) {
        // Passes the last valid index, length - 1, as the upper bound to RandomUtil.randomInt.
        return RandomUtil.randomInt(0, items.length - 1);
    }
}
