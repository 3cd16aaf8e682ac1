/*
 * Loads the "author" category on a background thread and keeps an id index of its entries for
 * lookups on the main thread. loadItems first migrates legacy files if any exist. It then collects
 * entries from the storage-folder loader (only with verbose logging) and from a local
 * thumbnail-store directory, marks them all authored, selectable and titled, and flags the
 * selected one. The id map is replaced by posting to the engine handler, so getItem, which asserts
 * the main thread, reads it only there.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.collect.CollectionUtils;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.startup.LocationSettingsMigrator;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeMigrationHelper;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.skyeraser.core.PhotoLandscapeHelper;

public class UserLandscapeRepository {
    private FolderLandscapeRepository fileRepository;

    private Map<String, LandscapeEntry> itemsById = new HashMap<>();
    private Context context = Engine.getInstance().getContext();
    private Handler handler = Engine.getInstance().getHandler();
    private LandscapeOrganizerParams landscape;
    private PhotoLandscapeHelper thumbnailStore;
    private final CategoryLandscapeLoader categoryLoader;

    public UserLandscapeRepository(Context context) {
        thumbnailStore = new PhotoLandscapeHelper(context);
        fileRepository = new FolderLandscapeRepository("author", context);
        categoryLoader = new CategoryLandscapeLoader(context, "author");
    }

    /**
     * Runs on background thread
     */
    public List<LandscapeEntry> loadItems() {
        long time = System.currentTimeMillis();
        LandscapeMigrationHelper migrationHelper = new LandscapeMigrationHelper();
        if (migrationHelper.hasLegacyFiles()) {
            // Migration runs before listing, so migrated landscapes appear in this same load.
            boolean ok = migrationHelper.migrate(context);
            AppLog.logFormatted("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", ok);
            LocationSettingsMigrator migrator = Host.getInstance().getModel().getSettingsMigrator();
            Map migratedFileMap = migrationHelper.getMigratedFiles();
            // Landscape references are updated only when some files were actually migrated, and on
            // the handler rather than on this background thread.
            if (!migratedFileMap.isEmpty()) {
                handler.post(() -> migrator.updateLandscapeReferences(migratedFileMap));
            }
        }
        List<LandscapeEntry> items = new ArrayList<>();
        if (AppLog.verboseLogging) {
            items.addAll(categoryLoader.loadLandscapes());
        }
        File folder = new File(thumbnailStore.getDirectoryPath(1));
        // Folder entries follow the loader entries, so with duplicate ids the later folder entry
        // wins in the id map.
        items.addAll(fileRepository.loadFromFolder(folder));

        Map<String, LandscapeEntry> byId = new HashMap<>();
        CollectionUtils.forEachIndexed(items, new CollectionUtils.IndexedAction<LandscapeEntry>() {
            @Override
            public void run () {
                item.authored = true;
                item.selectable = true;
                item.showTitle = true;
                // Requires setLandscape to have been called before loading; only the selected
                // landscape is marked selected.
                item.selected = item.id.equals(landscape.getSelectedLandscapeId());
                byId.put(item.id, item);
            }
        });

        // The whole map is swapped in one assignment on the handler thread, so readers never see
        // it half built. Until the post runs, getItem still returns entries from the previous
        // load.
        handler.post(() -> itemsById = byId);
        AppLog.logFormatted("UserLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", items.size(), System.currentTimeMillis() - time);
        return items;
    }

    public LandscapeEntry getItem(String id) {
        ObjectUtils.assertMainThread();

        // Returns null for an id that was not in the last completed load.
        return itemsById.get(id);
    }

    public void setLandscape(LandscapeOrganizerParams landscape) {
        this.landscape = landscape;
    }
}
