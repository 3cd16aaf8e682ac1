/*
 * Static boolean switches that each stay false until a caller sets them; the private constructor
 * leaves instance as the only object.
 */
package rs.lib.core;

public final class BuildFlags {
    public static boolean debugMode;
    public static final BuildFlags instance = new BuildFlags();
    public static boolean loggingEnabled;
    public static boolean profilingEnabled;
    public static boolean traceThumbnail;

    private BuildFlags() {
    }
}
