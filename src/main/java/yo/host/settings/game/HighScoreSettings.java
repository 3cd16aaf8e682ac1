/*
 * Keeps the football game's high score and prize flag in the "football" store; they default to 0
 * and not claimed.
 */
package yo.host.settings.game;

import yo.host.settings.SettingsStore;

/**
 * The football game's high score and whether its prize was claimed.
 */
public class HighScoreSettings {
    private static final String PATH = "football";

    public static long getHighScore() {
        return SettingsStore.getLong(PATH, "high_score", 0);
    }

    public static void setHighScore(long score) {
        // Stores the given score even when it is lower; comparing it with getHighScore is left to
        // the caller.
        SettingsStore.putLong(PATH, "high_score", score);
    }

    public static boolean isPrizeClaimed() {
        return SettingsStore.getBoolean(PATH, "prize_claimed", false);
    }

    public static void markPrizeClaimed() {
        // No method clears the flag, so a claim is permanent.
        SettingsStore.putBoolean(PATH, "prize_claimed", true);
    }
}
