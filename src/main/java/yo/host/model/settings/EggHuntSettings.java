/*
 * Loads and saves an EggHuntModel's welcome flag and per-egg found flags under the eggHunt path,
 * with one key per egg index.
 */
package yo.host.model.settings;

import yo.host.settings.SettingsStore;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

/**
 * The Easter egg hunt's progress: the welcome seen and which eggs were found.
 */
public class EggHuntSettings {
    private static final String PATH = "eggHunt";

    public static void load(EggHuntModel model) {
        model.welcomeSeen = SettingsStore.getBoolean(PATH, "welcome_seen", false);
        // Keys depend on the index, so the model's egg count and order must stay the same between
        // save and load; an egg with no stored key loads as not found.
        for (int i = 0; i < model.getEggCount(); i++) {
            model.getEgg(i).found = SettingsStore.getBoolean(PATH, "egg_" + i, false);
        }
    }

    public static void save(EggHuntModel model) {
        SettingsStore.putBoolean(PATH, "welcome_seen", model.welcomeSeen);
        for (int i = 0; i < model.getEggCount(); i++) {
            SettingsStore.putBoolean(PATH, "egg_" + i, model.getEgg(i).found);
        }
    }
}
