/*
 * Saves bitmaps under a name as PNG files in a "photo_backup" folder of the app cache dir on a
 * background thread, and returns them through restore. backup records the bitmap in pendingBitmaps
 * and queues a write; the write task then removes the entry, recycles the bitmap and quits the
 * thread once nothing is pending. restore first takes a still-pending bitmap from memory,
 * otherwise decodes the file and deletes it. pendingBitmaps and the handler are only touched under
 * the instance lock, the write task's cleanup included.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import yo.skyeraser.util.AppLog;

public class BitmapBackupManager {
    private static final String TAG = "BitmapBackupManager";

    /**
     * Shared instance; the context from the first getInstance call is kept for every later caller.
     */
    private static BitmapBackupManager instance;
    /**
     * Bitmaps waiting to be written, keyed by name; an entry means the manager still owns that
     * bitmap and will recycle it after writing.
     */
    private Map<String, Bitmap> pendingBitmaps = new HashMap<>();
    /**
     * Handler of the write thread, or null when no thread runs.
     */
    private Handler handler;
    private Context context;

    private BitmapBackupManager(Context context) {
        this.context = context;
    }

    public synchronized static BitmapBackupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapBackupManager.class) {
                if (instance == null) {
                    instance = new BitmapBackupManager(context);
                }
            }
        }
        return instance;
    }

    public synchronized void backup(final String name, final Bitmap bitmap) {
        AppLog.d(TAG, "backup: name=%s, bmp=%s", name, bitmap);

        // A second backup under a pending name is dropped, so the first bitmap is the one written.
        if (pendingBitmaps.containsKey(name)) {
            AppLog.d(TAG, "backup: bitmap with this name is already being processed");
            return;
        }

        pendingBitmaps.put(name, bitmap);

        ensureHandler();

        Runnable r = () -> {
            try {
                writeBackup(name, bitmap);
            } catch (IOException e) {
                AppLog.d(TAG, "backup: error occured " + e);
                e.printStackTrace();
            } finally {
                // Inside the lambda this is the manager, so cleanup shares the lock with backup
                // and restore. If restore already took the entry, the caller owns the bitmap and
                // it is not recycled.
                synchronized (this) {
                    if (pendingBitmaps.containsKey(name)) {
                        pendingBitmaps.remove(name);
                        AppLog.d(TAG, "backup: recycling %s %s ", name, bitmap);
                        bitmap.recycle();
                    }
                    // The thread is quit when nothing is pending; the next backup starts a fresh
                    // one through ensureHandler.
                    if (pendingBitmaps.isEmpty()) {
                        stopHandler();
                    }
                }
            }
        };

        handler.post(r);
    }

    private void stopHandler() {
        AppLog.d(TAG, "recycleHandler: no tasks to do");
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    private void writeBackup(String name, Bitmap bmp) throws FileNotFoundException {
        AppLog.d(TAG, "onBackup: name=%s, bmp=%s", name, bmp);

        File backupDir = new File(context.getCacheDir(), "photo_backup");
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            AppLog.d(TAG, "onBackup: can't create backup dir");
            return;
        }
        File backupFile = new File(backupDir, name + ".bak");
        // An older file of the same name is removed first; if that fails the backup is skipped
        // without an error.
        if (backupFile.exists() && !backupFile.delete()) {
            AppLog.d(TAG, "onBackup: can't remove previous file");
            return;
        }

        AppLog.d(TAG, "onBackup: compressing ...");
        if (bmp.isRecycled()) {
            AppLog.d(TAG, "onBackup: bitmap has been recycled!!! Skipping backup");
            return;
        }

        FileOutputStream fileOutputStream = new FileOutputStream(backupFile.getAbsolutePath());
        try {
            boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            AppLog.d(TAG, "onBackup: compressed=%b", compressed);
        } finally {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                AppLog.d(TAG, "onBackup: can't close file " + e);
            }
        }
    }

    private void ensureHandler() {
        if (handler == null) {
            AppLog.d(TAG, "initHandler: creating thread handler");
            HandlerThread ht = new HandlerThread(TAG + " thread");
            ht.start();
            // getLooper waits until the started thread has prepared its looper, so the handler
            // gets a live queue.
            Looper looper = ht.getLooper();
            handler = new Handler(looper);
        }
    }

    public synchronized Bitmap restore(String name) {
        AppLog.d(TAG, "restore: name=%s", name);

        // A pending bitmap is returned straight from memory and removed from the map, so its write
        // task will not recycle it.
        Bitmap bitmap = pendingBitmaps.get(name);
        if (bitmap != null) {
            AppLog.d(TAG, "restore: cache hit", name);
            pendingBitmaps.remove(name);
        } else {
            bitmap = readBackup(name);
            AppLog.d(TAG, "restore: finished ok=%b", bitmap != null);
        }

        return bitmap;
    }

    private Bitmap readBackup(String name) {
        AppLog.d(TAG, "onRestore: name=%s", name);

        Bitmap bitmap = null;
        File backupDir = new File(context.getCacheDir(), "photo_backup");
        if (!backupDir.exists()) {
            AppLog.d(TAG, "onRestore: backup dir does NOT exist");
        } else {
            File backupFile = new File(backupDir, name + ".bak");
            if (!backupFile.exists()) {
                AppLog.d(TAG, "onRestore: backup file does NOT exist!");
            } else {
                AppLog.d(TAG, "onRestore: decoding ...");
                try {
                    bitmap = BitmapFactory.decodeFile(backupFile.getAbsolutePath());
                } finally {
                    AppLog.d(TAG, "onRestore: removing backup file");
                    // The file is deleted whether or not decoding worked, so a backup can be
                    // restored once; a failed decode returns null.
                    backupFile.delete();
                }
            }
        }
        return bitmap;
    }
}
