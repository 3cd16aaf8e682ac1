/*
 * Ads count as disabled exactly when the model's ads controller reports itself inactive.
 */
package yo.host.config.settings;

import yo.host.Host;

/**
 * Ads are off while the licence is unlocked or an ad-free reward runs.
 */
public class AdsSettings {
    public static boolean isAdsDisabled() {
        return !Host.getInstance().getModel().getAdsController().isActive();
    }
}
