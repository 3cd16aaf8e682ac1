package yo.wallpaper;

/**
 * The live wallpaper's settings as the app's own settings open them ("inApp" extra): the same
 * screen under its own entry, so the app can start it for a result.
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
