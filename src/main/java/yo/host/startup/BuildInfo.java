/*
 * Build-wide mutable statics that default to a release build for the Play Store.
 */
package yo.host.startup;

/**
 * What the build decides: a release build or not, and the store it is made for (set by Host).
 */
public class BuildInfo {
    public static boolean release = true;
    public static AppConfig.Store store = AppConfig.Store.PLAY_STORE;
}
