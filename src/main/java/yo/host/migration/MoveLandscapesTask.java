package yo.host.migration;

import android.Manifest.permission;
import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DocumentFileUtils;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.model.location.database.IOExecutorTask;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.utils.StreamUtils;

public class MoveLandscapesTask extends IOExecutorTask {
    private Context context = Engine.getInstance().getContext();
    private Map<String, CopiedFile> copiedFiles;
    private LandscapeIdReplacer replacer = new LandscapeIdReplacer();

    /**
     * True only when verbose logging is on, landscape storage is accessible, the move has not been
     * recorded as done and read-external-storage permission is granted.
     */
    public static boolean isMoveNeeded(Context context) {
        if (!AppLog.verboseLogging) return false;
        if (!Host.getInstance().getModel().getLandscapeStorage().hasAccess())
            return false;
        if (GmtCorrectionStore.getBoolean("landscape_moved_to_storage", false))
            return false;
        return DeviceInfo.hasPermission(context, permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void doRun() {
        AppLog.logTagged("MoveLandscapesToPermittedStorageTask", "doRun");
        // Created fresh on each run; doFinish treats a null map as a run that never started.
        copiedFiles = new HashMap();
        LandscapeStorage controller = Host.getInstance().getModel().getLandscapeStorage();
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(context);
        DocumentFile document = controller.getDir("my");
        // A missing "my" folder ends the run with nothing copied and the done-flag unset, so the
        // move is tried again later.
        if (document == null)
            return;
        String dirPath = helper.getDirectoryPath(1);
        copyLandscapes(new File(dirPath), document);
        document = controller.getDir("imported");
        // A missing "imported" folder ends the run after the "my" files are copied but before the
        // flag is set, so a later run copies the rest.
        if (document == null)
            return;
        dirPath = helper.getDirectoryPath(4);
        copyLandscapes(new File(dirPath), document);
        // Reached only when both folders were processed, even if single files failed.
        GmtCorrectionStore.setBoolean("landscape_moved_to_storage", true);
    }

    private void copyLandscapes(File dir, DocumentFile document) {
        File[] files = dir.listFiles();
        // A missing or unreadable directory gives null and is treated as empty.
        if (files == null) return;
        String mimeType = "application/yowindow";
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) continue;
            // Only the name's ending is tested, so a name such as "a.yla" or "ayla" both match.
            if (!file.getName().endsWith("yla")) continue;
            AppLog.logFormatted("MoveLandscapesToPermittedStorageTask", "doRun: copying %s", file.getAbsolutePath());
            DocumentFile targetDocument = DocumentFileUtils.findFile(document, file.getName());
            // If the target folder already has a file of that name, the copy is named after the
            // current millisecond time plus ".yla" instead.
            if (targetDocument != null) {
                targetDocument = document.createFile(mimeType, System.currentTimeMillis() + ".yla");
            } else {
                targetDocument = document.createFile(mimeType, file.getName());
            }
            try {
                OutputStream outputStream = context.getContentResolver().openOutputStream(targetDocument.getUri());
                StreamUtils.copy(new FileInputStream(file), outputStream);
                CopiedFile copiedFile = new CopiedFile(file, targetDocument);
                copiedFiles.put(copiedFile.getKey(), copiedFile);
            } catch (IOException e) {
                // Debug builds fail hard on a copy error; release builds log it and skip the file,
                // which keeps the source and leaves its id unchanged.
                if (BuildFlags.debugMode) {
                    throw new Error(e);
                }
                AppLog.logException(e);
                continue;
            }
            //cleanup
            file.delete();
        }
    }

    /**
     * Ids are rewritten after the IO work ends, and only for files whose copy succeeded.
     */
    @Override
    protected void doFinish(TaskEvent e) {
        if (copiedFiles != null) {
            LandscapeIdReplacer landscapeIdReplacer = replacer;
            Map<String, CopiedFile> map = copiedFiles;
            landscapeIdReplacer.replaceLandscapeIds(map::containsKey,
                    s -> copiedFiles.get(s).document.getUri().toString());
        }
    }

    /**
     * Pairs a source file with the document it was copied to.
     */
    private static class CopiedFile {
        File file;
        DocumentFile document;

        public CopiedFile(File file, DocumentFile document) {
            this.file = file;
            this.document = document;
        }

        public String getKey() {
            return String.format("file://%s", file.getAbsolutePath());
        }
    }
}
