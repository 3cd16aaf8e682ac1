/*
 * Gathers the "recent" category from two sources: landscapes in a local thumbnail-store directory,
 * then documents from the "imported" storage folder. Folder entries come first, followed by the
 * loader's entries in newest-first order. Every entry is then marked selectable, and the item
 * count and elapsed time are logged.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.collect.CollectionUtils;

import yo.host.ui.landscape.LandscapeEntry;
import yo.skyeraser.core.PhotoLandscapeHelper;

public class ImportedLandscapeRepository {
    private FolderLandscapeRepository fileRepository;

    private PhotoLandscapeHelper thumbnailStore;
    private final CategoryLandscapeLoader categoryLoader;

    public ImportedLandscapeRepository(Context context) {
        thumbnailStore = new PhotoLandscapeHelper(context);
        fileRepository = new FolderLandscapeRepository("recent", context);
        categoryLoader = new CategoryLandscapeLoader(context, "recent");
    }

    public List<LandscapeEntry> loadItems() {
        long t = System.currentTimeMillis();
        File folder = new File(thumbnailStore.getDirectoryPath(4));
        List<LandscapeEntry> items = fileRepository.loadFromFolder(folder);
        // Appends to the list that loadFromFolder returns, a newly built ArrayList, so it can be
        // extended.
        items.addAll(categoryLoader.loadLandscapes());
        CollectionUtils.forEachIndexed(items, new CollectionUtils.IndexedAction<LandscapeEntry>() {
            @Override
            public void run() {
                // Applies to the folder entries as well; the loader has already set this flag on
                // its own entries.
                getItem().selectable = true;
            }
        });
        AppLog.logFormatted("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", items.size(), System.currentTimeMillis() - t);
        return items;
    }
}
