/*
 * Builds the "native" category entries from the fixed list of built-in landscape ids, optionally
 * preceded by a "Default" entry. applyState copies the current params and must run before
 * loadItems so that the default entry reflects them. Each id is looked up in the shared
 * LandscapeInfoCollection. Thumbnails come from app assets for native ids and from the thumbnail
 * store or a remote location otherwise.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.PhotoLandscapeHelper;

public class NativeLandscapeRepository {
    private boolean showDefault;
    private String selectedKey;
    private String selectedId;
    private PhotoLandscapeHelper thumbnailStore;

    public NativeLandscapeRepository(Context context) {
        thumbnailStore = new PhotoLandscapeHelper(context);
    }

    public void applyState (LandscapeOrganizerParams landscape) {
        this.showDefault = landscape.showDefaultLandscape;
        this.selectedKey = landscape.locationId;
        this.selectedId = landscape.resolvedLocationId;
    }

    public List<LandscapeEntry> loadItems() {
        AppLog.logTagged("NativeLandscapeRepository", "loadItems: started");
        long t0 = System.currentTimeMillis();
        String[] array = NativeLandscapeIds.IDS;
        List<String> ids = Arrays.asList(array);
        List<LandscapeEntry> items = new ArrayList<>(ids.size() + 1);
        // The "Default" entry is added only when a resolved location exists and the default
        // is to be shown, and always comes first.
        if (selectedId != null && showDefault) {
            // The model resolves the location key to a landscape id. When it resolves to nothing,
            // a fixed built-in id is used, so the default entry always has an id.
            String id = Host.getInstance().getModel().resolveLandscapeId(selectedKey);
            if (id == null) id = "com.yowindow.village";
            ObjectUtils.assertNotNull(id, "landscapeId can NOT be null");
            LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
            // With a known info and manifest the name reads "Default (translated name)"; otherwise
            // it is just "Default" and the entry gets no thumbnail.
            String name = info != null && info.getManifest() != null
                    ? LocaleManager.translate("Default") + " (" + LocaleManager.translate(info.getManifest().getName()) + ")"
                    : LocaleManager.translate("Default");

            LandscapeEntry item = new LandscapeEntry("native", id);
            item.info = info;
            item.name = name;
            item.isDefault = true;
            if (info != null) {
                item.thumbnailUrl = thumbnailPath(info);
            }
            items.add(item);
        }
        if (ids != null) {
            int i = 0;
            for (String id : ids) {
                // Each listed id must already be registered in the collection; a missing info
                // would fail when its manifest is read.
                LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
                String translated = LocaleManager.translate(info.getManifest().getName());
                LandscapeEntry item = new LandscapeEntry("native", info.getId());
                item.info = info;
                item.name = translated;
                item.thumbnailUrl = thumbnailPath(info);
                items.add(item);
                i++;
            }
        }

        AppLog.logFormatted("NativeLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - t0);
        return items;
    }

    private String thumbnailPath (LandscapeInfo info) {
        // Native ids map to a bundled asset image; all other ids get a file in the thumbnail store
        // or a remote image.
        return LandscapeInfo.isNative(info.getId()) ? assetThumbnailPath(info.getId()) : getThumbnailUrl(info.getId());
    }

    private String getThumbnailUrl(String id) {
        String dir = thumbnailStore.getDirectoryPath(3);
        // The file name is the last path segment of the id plus a fixed suffix, e.g. id "a/b"
        // gives "b.thumb_new2".
        String fileName = Uri.parse(id).getLastPathSegment() + ".thumb_new2";
        String url = "file://" + new File(dir + File.separator + fileName).getAbsolutePath();
        // remote landscapes have their thumbnail next to the landscape url
        if (id.startsWith("http") || id.startsWith("https")) {
            url = id + "/thumb.jpg";
        }
        return url;
    }

    private static String assetThumbnailPath(String id) {
        // Uses the text after the last dot, e.g. id "x.y.lake" gives ".../thumb/lake.jpg". An id
        // without a dot is used whole, because lastIndexOf returns -1.
        return "file:///android_asset/landscape/thumb/" + id.substring(id.lastIndexOf(".") + 1, id.length()) + ".jpg";
    }
}
