/*
 * Builds comma-separated label and value text for log lines from a run of strings taken in pairs.
 */
package rs.lib.util;

/**
 * Text helpers for log lines.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Joins label and value pairs: concat("a=", "1", "b=", "2") gives "a=1, b=2"; an empty value
     * leaves the label alone.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        // Steps by pairs; an odd last label goes out without a value, so ("a=", "1", "b=") gives
        // "a=1, b=". An empty first label adds no separator before the next pair.
        for (int i = 0; i < parts.length; i += 2) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(parts[i]);
            if (i + 1 < parts.length && parts[i + 1] != null) {
                sb.append(parts[i + 1]);
            }
        }
        return sb.toString();
    }
}
