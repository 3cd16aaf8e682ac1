/*
 * Lists a folder's files, orders them newest first by last-modified time, and loads each one with
 * LandscapeInfoHelper.loadFromFile using an id built by LandscapeInfo.buildLocalLandscapeId. Files
 * that fail to load are logged and left out of the returned list.
 */
package yo.skyeraser.landscape;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import rs.lib.AppLog;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public class LocalLandscapeHelper {


  public List<LandscapeInfo> loadLocalLandscapes(File folder) {
    List<LandscapeInfo> result = new LinkedList<>();
    List<File> errors = new LinkedList<>();
    File[] files = folder.listFiles();
    // listFiles returns null when the folder is not a directory or can't be read, and that case
    // gives an empty list.
    if (files == null) {
      return Collections.emptyList();
    }
    AppLog.logFormatted("LocalLandscapeHelper", "loadItems: files %d", files.length);
    // Timestamps are read once into FileEntry objects, so the comparator sees fixed values even if
    // a file changes during the sort.
    final List<FileEntry> entries = new ArrayList<>(files.length);
    for (int i = 0; i < files.length; i++) {
      FileEntry entry = new FileEntry();
      entry.file = files[i];
      entry.lastModified = files[i].lastModified();
      entries.add(entry);
    }

    // Sorts in descending time order: an older o1 returns 1, so newer files come first. Returning
    // only -1, 0 or 1 avoids the overflow a cast of a long difference to int could cause.
    Collections.sort(entries, (FileEntry o1, FileEntry o2) -> {
      long r;
      long time1 = o1.lastModified;
      long time2 = o2.lastModified;
      if (time1 < time2) {
        r = 1;
      } else if (time1 == time2) {
        r = 0;
      } else {
        r = -1;
      }
      return (int) r;
    });
    LandscapeInfoHelper helper = new LandscapeInfoHelper();
    for (FileEntry entry : entries) {
      File file = entry.file;
      AppLog.logFormattedIfDebug("LocalLandscapeHelper", "loadItems: reading %s", file.getAbsolutePath());
      String id = LandscapeInfo.buildLocalLandscapeId(file);
      LandscapeInfo item = helper.loadFromFile(id);
      if (item == null) {
        AppLog.logSevereTagged("LocalLandscapeHelper", "loadItems: ERROR loading file " + file.getAbsolutePath());
      } else {
        result.add(item);
      }
    }
    deleteErrors(errors);
    return result;
  }

  /**
   * Tries to delete each listed file and logs whether the deletion succeeded.
   */
  private void deleteErrors(List<File> errors) {
    for (File file: errors) {
      if (file.delete()) {
        Log.d("LocalLandscapeHelper", "Deleted malformed file: " + file);
      } else {
        Log.wtf("LocalLandscapeHelper", "Can't delete file: " + file);
      }
    }
  }

  private class FileEntry {
    public File file;
    public long lastModified;
  }

}
