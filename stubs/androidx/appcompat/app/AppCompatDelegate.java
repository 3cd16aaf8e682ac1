// Stand-in for androidx.appcompat (an AAR, not served as a jar): AppCompatDelegate, its static switches.
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;

    private static boolean compatVectorFromResources;
    private static int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;

    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
        compatVectorFromResources = enabled;
    }

    public static boolean isCompatVectorFromResourcesEnabled() {
        return compatVectorFromResources;
    }

    /**
     * Only stores the mode, unlike appcompat, which also applies it to activities already running.
     */
    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }
}
