/*
 * Deletes expired or unrecorded files under the app's internal "appdata" folder. It loads the
 * recorded entities on a background task, then walks the folder recursively and matches each
 * file's relative path against entity path prefixes. Paths that are expired or have no record go
 * to a FileDeleteTask. Its finish callback logs the outcome and ends this task with done().
 */
package yo.lib.model.appdata;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.file.FileDeleteTask;
import rs.lib.task.Task2;
import rs.lib.time.TimeUtils;

public class PurgeAppdataFilesTask extends Task2 {
	private ArrayList<AppdataFileEntity> myExpiredEntities;
    /**
     * When true, every file not already queued as expired is also queued and logged as missing
     * from the records.
     */
    public boolean debugPurgeAll = false;

    public PurgeAppdataFilesTask() {
    }

    @Override
    protected void doStart() {
        loadAppdataFileEntities();
    }

    private void loadAppdataFileEntities() {
        LoadAppdataFileEntities task = new LoadAppdataFileEntities();
        task.setOnFinishCallback(e -> onFileEntitiesReady(task.getEntities()));
        task.start();
    }

    private void onFileEntitiesReady(List<AppdataFileEntity> entities) {
		Context context = Engine.getInstance().getContext();
        long now = TimeUtils.getNow();
        File dir = new File(context.getFilesDir(), "appdata");
        ArrayList<File> allFiles = new ArrayList();
        this.deepCollectFiles(dir, allFiles);
        ArrayList<String> pathsToPurge = new ArrayList();
        AppLog.log("Purging AppData files...");
        String parentPath = dir.getPath();
        Iterator<File> fileIterator = allFiles.iterator();

        String path;
        while(fileIterator.hasNext()) {
            File file = fileIterator.next();
            path = file.getPath();
            // The substring below assumes each path starts with dir's path followed by a
            // separator; a path outside dir is reported as a crash key and stops the task.
            if (!path.startsWith(parentPath)) {
                Crashlytics.setString("path", path);
                Crashlytics.setString("parentPath", parentPath);
                throw new IllegalStateException("path doesn't start with parentPath");
            }

            // Example: dir /data/files/appdata and file /data/files/appdata/land/a.jpg give
            // relative path land/a.jpg.
            path = file.getPath().substring(dir.getPath().length() + 1);
            this.myExpiredEntities = new ArrayList();
            boolean found = false;
            Iterator<AppdataFileEntity> entityIterator = entities.iterator();

            while(entityIterator.hasNext()) {
                AppdataFileEntity entity = entityIterator.next();
                // Prefix matching lets one record for a folder path cover every file beneath it;
                // the break makes the first matching entity decide.
                if (path.startsWith(entity.filePath)) {
                    found = true;
                    long gmt = TimeUtils.parseDateTime(entity.expirationGmt);
                    // A file counts as expired only when now is strictly after the stored time.
                    boolean isExpired = now > gmt;
                    if (isExpired) {
                        this.myExpiredEntities.add(entity);
                        AppLog.log(path + " expired");
                        pathsToPurge.add(path);
                    } else {
                        long ms = gmt - now;
                        // 8.64E07 is the number of ms in a day, so 43,200,000 ms left logs 0.5
                        // days.
                        AppLog.log(path + " expires in " + (float)ms / 8.64E07F + " days");
                    }
                    break;
                }
            }

            if (!found || this.debugPurgeAll && !pathsToPurge.contains(path)) {
                Crashlytics.setString("relativePath", path);
                Crashlytics.logException(new Exception("file entity not found"));
                AppLog.log(path + " file missing in records");
                pathsToPurge.add(path);
            }
        }

        // With nothing queued, the task finishes at once and no delete task is started.
        if (pathsToPurge.size() == 0) {
            AppLog.log("No files to purge. Done.");
            this.done();
            return;
        }

        File srcDir = new File(context.getFilesDir(), "appdata");
        File dstDir = new File(DeviceInfo.getStorageDir(context), "appdata");
        String[] listOfPaths = pathsToPurge.toArray(new String[pathsToPurge.size()]);
        // The internal folder, a folder of the same name in device storage, and the relative paths
        // all go to FileDeleteTask, whose completion lands in onMoveFiles.
        FileDeleteTask deleteTask = new FileDeleteTask(srcDir, dstDir, listOfPaths);
        deleteTask.setOnFinishCallback(this.onMoveFiles);
        deleteTask.start();
    }

	/**
	 * A false result is logged as a non-fatal exception; otherwise the directories and paths are
	 * logged and cleanExpiredEntities runs. Each branch ends with done().
	 */
	private Task2.OnFinishListener onMoveFiles = e -> {
		FileDeleteTask task = (FileDeleteTask) e.getTypedTarget();
		boolean okCopyFiles = task.result;
		if (!okCopyFiles) {
			Crashlytics.setString("copiedFiles", Arrays.toString(task.getFileNames()));
			Crashlytics.logException(new Exception("Failed to copy files"));
			this.done();
		} else {
			AppLog.log("PurgeAppdataFilesTask. Files moved, okCopyFiles=" + okCopyFiles + ", ok=" + task.isSuccess() + "\nsrcDir=" + task.getDir() + "\ndstDir=" + task.getOtherDir() + "\npaths=" + Arrays.toString(task.getFileNames()));
			this.cleanExpiredEntities();
			this.done();
		}
	};

    /**
     * Re-checks expiry at the current time and drops matching entries from the in-memory
     * myExpiredEntities list; no database row is changed.
     */
    private void cleanExpiredEntities() {
        long now = TimeUtils.getNow();
        Iterator<AppdataFileEntity> iterator = this.myExpiredEntities.iterator();

        while(iterator.hasNext()) {
            AppdataFileEntity entity = iterator.next();
            long gmt = TimeUtils.parseDateTime(entity.expirationGmt);
            boolean isExpired = now > gmt;
            if (isExpired) {
                iterator.remove();
            }
        }
    }

    /**
     * Recursion depth follows folder nesting. If dir does not exist or cannot be read, listFiles
     * returns null without calling the filter, so output stays as it was.
     */
    private void deepCollectFiles(File dir, ArrayList<File> output) {
        // The filter only walks the entries; listFiles itself collects nothing.
        dir.listFiles((parent, path) -> {
            File file = new File(parent, path);
            if (file.isDirectory()) {
                this.deepCollectFiles(file, output);
            } else {
                output.add(file);
            }

            return false;
        });
    }
}
