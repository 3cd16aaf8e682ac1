/*
 * Finds and creates entries in storage access framework folder trees, and filters their children
 * by extension. findDir narrows findFile to folders, and getOrCreateDir builds on findDir, so
 * every lookup passes through the one null check in findFile.
 */
package rs.lib.android.util;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups in storage-framework folders (DocumentFile trees).
 */
public final class DocumentFileUtils {
    private DocumentFileUtils() {
    }

    public static DocumentFile findFile(DocumentFile dir, String name) {
        // A null folder or name gives null instead of calling into the tree, so callers can chain
        // lookups through levels that are missing.
        if (dir == null || name == null) {
            return null;
        }
        return dir.findFile(name);
    }

    /**
     * The sub-folder with that name, or null when there is none (or it is a file).
     */
    public static DocumentFile findDir(DocumentFile dir, String name) {
        DocumentFile f = findFile(dir, name);
        return f != null && f.isDirectory() ? f : null;
    }

    public static DocumentFile getOrCreateDir(DocumentFile dir, String name) {
        DocumentFile f = findDir(dir, name);
        if (f != null) {
            return f;
        }
        // Reached only when no folder of that name exists or the name belongs to a file; the
        // result of createDirectory is returned as it is.
        return dir.createDirectory(name);
    }

    /**
     * The files in dir whose name ends with "." + extension.
     */
    public static List<DocumentFile> listFiles(DocumentFile dir, String extension) {
        List<DocumentFile> result = new ArrayList<>();
        DocumentFile[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        // Example: extension "png" gives ".png", which matches "a.png" but not "a.PNG", since
        // endsWith compares case by case.
        String suffix = "." + extension;
        for (DocumentFile f : files) {
            String name = f.getName();
            // Folders are skipped even when their name ends with the suffix, and children without
            // a name are skipped too.
            if (f.isFile() && name != null && name.endsWith(suffix)) {
                result.add(f);
            }
        }
        return result;
    }
}
