/*
 * Stores and reads boolean values by string key, with a caller-supplied default.
 */
package yo.skyeraser.ui.actions;

public interface PreferenceStore {
    void putBoolean(String key, boolean value);
    boolean getBoolean(String key, boolean defaultValue);
}
