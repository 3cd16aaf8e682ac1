/*
 * Turns landscapes read from a local directory into view entries for one fixed category.
 * loadFromFolder reads the infos, registers them in the shared LandscapeInfoCollection, then maps
 * them to entries through toViewItems. Registration runs inline on the main thread and is posted
 * there from any other thread.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.Engine;

import yo.host.ui.landscape.LandscapeEntry;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.landscape.LocalLandscapeHelper;

public class FolderLandscapeRepository {
    private PhotoLandscapeHelper thumbnailStore;
    private final String category;

    public FolderLandscapeRepository(String category, Context context) {
        this.category = category;
        thumbnailStore = new PhotoLandscapeHelper(context);
    }

    public List<LandscapeEntry> toViewItems(List<LandscapeInfo> infos) {
        List<LandscapeEntry> items = new ArrayList<>(infos.size() + 1);
        int count = infos.size();
        for (int i = 0; i < count; i++) {
            LandscapeInfo info = infos.get(i);
            // The entry id is the info id, and every entry gets the category given to the
            // constructor.
            LandscapeEntry item = new LandscapeEntry(category, info.getId());
            item.info = info;
            // The thumbnail is a file url built from the thumbnail store's file for this info.
            item.thumbnailUrl = "file://" + thumbnailStore.getThumbnailFile(info).getAbsolutePath();
            // The manifest name is the display name.
            item.name = info.getManifest().getName();
            items.add(item);
        }

        return items;
    }

    public List<LandscapeEntry> loadFromFolder(File folder) {
        LocalLandscapeHelper helper = new LocalLandscapeHelper();
        List<LandscapeInfo> infos = helper.loadLocalLandscapes(folder);
        // Registration comes before the entries are built; off the main thread it is only queued,
        // so it may finish after this method returns.
        registerInfos(infos);

        return toViewItems(infos);
    }

    public void registerInfos(List<LandscapeInfo> infos) {
        Runnable job = () -> {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            int count = infos.size();
            for (int i = 0; i < count; i++) {
                LandscapeInfo info = infos.get(i);
                // Ids already present are skipped, so a duplicate id never replaces the info that
                // was registered first.
                if (collection.get(info.getId()) != null) continue;
                collection.put(info);
            }
        };
        if (Engine.getInstance().isMainThread()) {
            job.run();
        }
        else {
            Engine.getInstance().getHandler().post(job);
        }
    }
}
