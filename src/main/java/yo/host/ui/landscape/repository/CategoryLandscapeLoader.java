/*
 * Builds landscape entries from the documents in one storage folder, chosen by the category id
 * given to the constructor. loadLandscapes parses each document into a LandscapeInfo and wraps it
 * in an entry. It then orders the entries newest first by modification time and passes the parsed
 * infos to registerInfos, which adds them to the shared LandscapeInfoCollection on the engine's
 * main thread. Only the "author" and "recent" ids are accepted; any other id throws while the
 * loader is being constructed.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.Engine;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.source.ContentStreams;
import yo.skyeraser.landscape.LandscapeInfoHelper;

public class CategoryLandscapeLoader {
    private final Context context;
    private boolean authorMode;
    private String folderName;
    private String categoryId;
    private boolean editable;

    public CategoryLandscapeLoader(Context context, String category) {
        this.context = context;
        this.categoryId = category;
        configure();
    }

    private void configure () {
        // "author" reads the "my" folder and marks entries editable and authored; "recent" reads
        // "imported" with both flags false.
        if (categoryId.equals("author")) {
            authorMode = true;
            folderName = "my";
            editable = true;
        }
        else if (categoryId.equals("recent")) {
            folderName = "imported";

        }
        else throw new Error("NOT supported " + categoryId);
    }

    public List<LandscapeEntry> loadLandscapes() {
        List<LandscapeEntry> items = new ArrayList<>();

        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
        // Without storage access, or when the folder is missing (next check), an empty list is
        // returned and nothing is registered.
        if (!storage.hasAccess()) return items;

        androidx.documentfile.provider.DocumentFile folder = storage.getDir(folderName);
        if (folder == null) return items;
        androidx.documentfile.provider.DocumentFile[] files = folder.listFiles();
        LandscapeInfoHelper infoHelper = new LandscapeInfoHelper();
        ContentStreams cr = new ContentStreams(context);
        PhotoLandscapeHelper photoStore = new PhotoLandscapeHelper(context);
        List<LandscapeInfo> infos = new ArrayList<>();
        List<SortEntry> sortEntries = new ArrayList<>();
        int count = files.length;
        for (int i = 0; i < count; i++) {
            androidx.documentfile.provider.DocumentFile file = files[i];
            LandscapeInfo info = infoHelper.loadFromUri(cr, file.getUri());
            // A document that cannot be parsed is skipped completely: it gets no entry and adds no
            // info to register.
            if (info == null) continue;
            infos.add(info);
            Uri uri = file.getUri();
            // The entry id is the document uri string, not the info id.
            LandscapeEntry item = new LandscapeEntry(categoryId, uri.toString());
            item.info = info;
            item.thumbnailUrl = "file://" + photoStore.getThumbnailFile(info).getAbsolutePath();

            item.name = file.getName();
            // Only a trailing ".yla" is dropped, e.g. "Lake.yla" becomes "Lake"; other names are
            // kept whole.
            if (item.name.endsWith(".yla")) {
                item.name = item.name.substring(0, item.name.length() - ".yla".length());
            }
            item.showTitle = editable;
            item.authored = authorMode;
            item.selectable = true;
            // The modification time is kept beside the entry only for the sort below.
            sortEntries.add(new SortEntry(item, file.lastModified()));
        }

        // Descending order: an entry modified at 200 comes before one modified at 100. Equal times
        // return 0, and since Collections.sort is stable, such entries keep their listing order.
        Collections.sort(sortEntries, (e1, e2) -> {
            long t1 = e1.modifiedTime;
            long t2 = e2.modifiedTime;
            return (t1 < t2) ? 1 : ( (t1 == t2) ? 0 : -1 );
        });

        for (int i = 0; i < sortEntries.size(); i++) {
            items.add(sortEntries.get(i).item);
        }

        // Registration is only posted when this runs off the main thread, so the infos may not be
        // in the collection yet when this method returns.
        registerInfos(infos);

        return items;
    }

    public void registerInfos(List<LandscapeInfo> infos) {
        Runnable job = () -> {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            int count = infos.size();
            for (int i = 0; i < count; i++) {
                LandscapeInfo info = infos.get(i);
                // An id already in the collection is left alone, so the first info registered for
                // an id wins.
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

    /**
     * Pairs an entry with its document's modification time so the entries can be sorted.
     */
    private class SortEntry {
        LandscapeEntry item;
        long modifiedTime;

        public SortEntry(LandscapeEntry item, long modifiedTime) {
            this.item = item;
            this.modifiedTime = modifiedTime;
        }
    }
}
