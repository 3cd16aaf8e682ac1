package yo.skyeraser.core;

/**
 * Switches of the photo editor set at the app's start.
 */
public class SkyEraserConfig {
    /**
     * Writes the editor's debug and verbose log lines.
     */
    public static boolean debug = false;
}
