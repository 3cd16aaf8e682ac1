/*
 * Receives capabilities data once a capabilities load completes.
 */
package yo.radar.tile.cache;

import yo.radar.foreca.model.CapabilitiesData;

public interface CapabilitiesCallback {
    void onCapabilities(CapabilitiesData capsData);
}
