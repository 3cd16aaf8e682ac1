/*
 * Turns the landscape items listed in a location's server info into NearLandscapeEntry objects for
 * display. setLocation must be called before loadItems, which reads the items from that location,
 * converts them through createItems and returns them in server order while logging how long it
 * took. Each entry gets its resolved photo URL as id and title, a thumbnail URL, and a showFirst
 * flag taken from the local landscape info collection.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.AppLog;

import yo.host.Host;
import yo.host.settings.HostDebugOptions;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.NearLandscapeEntry;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscapeRepository {
    private LocationInfo location;

    public PhotoLandscapeRepository() {}

    /**
     * Throws NullPointerException if setLocation was never called, because the location is read
     * without a check.
     */
    public List<LandscapeEntry> loadItems() {
        AppLog.logTagged("PhotoLandscapeRepository", "loadItems: started");
        long t = System.currentTimeMillis();
        ServerLocationInfo.LandscapeItem[] items = location.getServerInfo().getLandscapeItems();
        List<LandscapeEntry> result = new ArrayList<>();
        List<NearLandscapeEntry> entries = createItems(items);
        
        Map<String, LandscapeEntry> entryMap = new HashMap<>();
        for (LandscapeEntry entry: entries) {
            entryMap.put(entry.id, entry);
        }

        result.addAll(entries);
        AppLog.logFormatted("PhotoLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - t);
        return result;
    }

    private List<NearLandscapeEntry> createItems(ServerLocationInfo.LandscapeItem[] landscapeItems) {
        ArrayList<NearLandscapeEntry> list = new ArrayList<>();

        // A null item array yields an empty list rather than an error.
        if (landscapeItems != null) {
            AppLog.logFormatted("PhotoLandscapeRepository", "init adapter: landscape %d", landscapeItems.length);
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            Host host = Host.getInstance();
            host.getModel().getLicenseManager();
            HostDebugOptions.isEnabled();
            for (int i = 0; i < landscapeItems.length; i++) {
                ServerLocationInfo.LandscapeItem landscapeItem = landscapeItems[i];

                // The same resolved URL serves as the entry id, its title and the key for looking
                // up local landscape info below.
                String contentId = LandscapeServer.resolvePhotoLandscapeUrl(landscapeItem.shortId);

                NearLandscapeEntry landscapeEntry = new NearLandscapeEntry(contentId);
                landscapeEntry.name = landscapeItem.name;
                landscapeEntry.title = contentId;
                landscapeEntry.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeItem.shortId);

                LandscapeInfo landscapeInfo = collection.get(contentId);

                landscapeEntry.showHint = true;
                // Arrays.binarySearch only answers reliably when views is sorted ascending; a
                // missing views array means no night view.
                landscapeEntry.hasNightView = landscapeItem.views != null && Arrays.binarySearch(landscapeItem.views, LandscapeViewInfo.ID_NIGHT) >= 0;
                landscapeEntry.unlocked = true;
                // showFirst is set only for landscapes already known locally with a manifest;
                // otherwise it keeps its default.
                if (landscapeInfo != null) {
                    if (landscapeInfo.hasManifest()) {
                        landscapeEntry.showFirst = true;
                    }
                }

                list.add(landscapeEntry);
            }
        }
        return list;
    }

    public void setLocation(LocationInfo locationInfo) {
        this.location = locationInfo;
    }
}
