/*
 * Keeps one process-wide authority string that starts at DEFAULT_AUTHORITY; register replaces it
 * and getAuthority reads it.
 */
package yo.alarm.lib.provider;

/**
 * Holds the authority of the alarm store's content provider. The host registers the authority
 * that its manifest declares before the store is first used.
 */
public class ProviderRegistry {
    public static final String DEFAULT_AUTHORITY = "yo.app.deskclock.provider";

    private static String authority = DEFAULT_AUTHORITY;

    public static void register(String providerAuthority) {
        // Null or empty input is rejected before the assignment, so the stored authority is never
        // empty.
        if (providerAuthority == null || providerAuthority.length() == 0) {
            throw new IllegalArgumentException("authority is empty");
        }
        authority = providerAuthority;
    }

    public static String getAuthority() {
        return authority;
    }
}
