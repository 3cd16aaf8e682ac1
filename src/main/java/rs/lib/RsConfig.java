/*
 * Holds one global flag, read and written directly, which stays false unless it is changed at
 * start.
 */
package rs.lib;

/**
 * Engine switches set at start. In static mode the screen shows a still frame: clocks and other
 * live animations stand still (used for screenshots).
 */
public final class RsConfig {
    public static boolean staticMode = false;

    private RsConfig() {
    }
}
