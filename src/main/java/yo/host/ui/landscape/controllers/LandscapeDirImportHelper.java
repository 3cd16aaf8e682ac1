/*
 * Finds landscape archives (.yla files) under a document tree the user picked and copies them into
 * the app's landscape storage, deleting each source only after its copy succeeds.
 * collectLandscapes first walks the tree breadth first until a directory yields files, gathering
 * ImportData entries through collectFromDir. It then copies each entry into the storage directory
 * named by its targetDir. cancel sets a flag that both loops check before each file, so a
 * cancelled run ends with an empty list.
 */
package yo.host.ui.landscape.controllers;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DocumentFileUtils;

import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;
import yo.skyeraser.utils.StreamUtils;

public final class LandscapeDirImportHelper {

    private final Context context;
    /**
     * Once set by cancel, it is never cleared, so every later collectLandscapes call on this
     * helper returns an empty list.
     */
    private boolean cancelled;

    public LandscapeDirImportHelper() {
        Engine engine = Engine.getInstance();
        context = engine.getContext();
    }

    public final List<ImportData> collectLandscapes(Uri uri) {
        if (cancelled) {
            return Collections.emptyList();
        }
        cancelled = false;

        Host host = Host.getInstance();
        AppConfig config = host.getModel();
        LandscapeStorage storage = config.getLandscapeStorage();

        ArrayList<ImportData> importDataList;
        int dirCounter;
        boolean hasResults;
        importDataList = new ArrayList<>();
        // A null root, for example from a URI that is not a tree URI, gives an empty result.
        DocumentFile root = DocumentFile.fromTreeUri(context, uri);

        if (root == null) {
            return Collections.emptyList();
        }

        // Used as a FIFO queue: pop takes from the head and addLast appends, so directories are
        // visited level by level.
        LinkedList<DocumentFile> dirStack = new LinkedList<>();
        dirStack.add(root);
        dirCounter = 0;

        DocumentFile yowindowDir = storage.getDir("YoWindow");
        if (yowindowDir == null) {
            return Collections.emptyList();
        }

        hasResults = false;
        // The walk stops at the first directory level that produced any files, or when the queue
        // runs out.
        while (!dirStack.isEmpty() && !hasResults) {
            dirCounter++;

            DocumentFile curDir = dirStack.pop();

            DocumentFile[] files = curDir.listFiles();

            for (DocumentFile file : files) {
                if (cancelled) {
                    return Collections.emptyList();
                }

                if (file.isDirectory()) {
                    // The app's own storage directory is checked only for its "landscape"
                    // subfolder.
                    if (yowindowDir.getUri().equals(file.getUri())) {
                        hasResults = collectFromDir(file, "landscape", importDataList);
                        if (hasResults) {
                            break;
                        }
                    } else if ("YoWindow".equals(file.getName()) || "YoWindowWeather".equals(file.getName())) {
                        AppLog.logFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", file.getUri());

                        // The non-short-circuit | makes both the "landscape" and "my" subfolders
                        // be collected even when the first one has files.
                        hasResults = collectFromDir(file, "landscape", importDataList) |
                                collectFromDir(file, "my", importDataList);
                        if (hasResults) {
                            break;
                        }
                    } else {
                        dirStack.addLast(file);
                    }
                }
            }
        }

        AppLog.logFormattedIfDebug("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", dirCounter);
        AppLog.logFormatted("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", importDataList.size());

        ArrayList<ImportData> importedDataList = new ArrayList<>();

        int n = importDataList.size();

        for (int i = 0; i < n; i++) {
            if (cancelled) {
                return Collections.emptyList();
            }
            ImportData importData = importDataList.get(i);

            // A missing target directory stops all remaining copies; entries already copied are
            // still returned.
            DocumentFile targetDir = storage.getDir(importData.targetDir);
            if (targetDir == null) {
                break;
            }
            String fileName1 = importData.file.getName();
            if (DocumentFileUtils.findFile(targetDir, fileName1) != null) {
                // On a name clash, "a.yla" becomes "a_<current millis>.yla", so no existing file
                // is overwritten.
                fileName1 = (fileName1 != null ? fileName1.replace(".yla", "") : null) + "_" + System.currentTimeMillis() + ".yla";
            }
            AppLog.logFormattedIfDebug("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", importData.file.getUri());

            DocumentFile dest = null;
            dest = targetDir.createFile("application/yowindow", fileName1);
            try {
                OutputStream out = context.getContentResolver().openOutputStream(dest.getUri(), "w");
                try (InputStream in = context.getContentResolver().openInputStream(importData.file.getUri())) {
                    StreamUtils.copy(in, out);
                } finally {
                    IoUtils.closeSilently(out);
                }
                // The source is deleted only after the copy finished without an IOException.
                importedDataList.add(importData);
                importData.file.delete();
            } catch (IOException e) {
                AppLog.logExceptionWithMessage("importLandscapesFromUri", (Exception) e);
            }
        }

        AppLog.logFormattedIfDebug("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", importedDataList.size());
        return importedDataList;
    }

    /**
     * Adds every .yla file in the named subfolder to dest, always with target "my", and returns
     * true only if that subfolder exists and holds at least one such file.
     */
    private boolean collectFromDir(DocumentFile dir, String subDirName, List<? super ImportData> dest) {
        DocumentFile myLandscapesDir = DocumentFileUtils.findDir(dir, subDirName);
        if (myLandscapesDir == null) {
            return false;
        }

        List<DocumentFile> landscapeList = DocumentFileUtils.listFiles(myLandscapesDir, "yla");

        for (DocumentFile f : landscapeList) {
            String targetDir = "my";
            dest.add(new ImportData(f, targetDir));
        }

        return !landscapeList.isEmpty();
    }

    public final void cancel() {
        AppLog.logTagged("LandscapeDirImportHelper", "cancel");
        cancelled = true;
    }

    /**
     * Pairs a source file with the name of the storage directory it is copied to.
     */
    public static final class ImportData {
        public final DocumentFile file;
        public final String targetDir;

        public ImportData(DocumentFile file, String targetDir) {
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
