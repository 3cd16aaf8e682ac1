/*
 * Saves a photo landscape in the background as a zip archive holding a JSON manifest entry, the
 * photo bytes and a PNG mask, either into a gallery cache directory or into the "my" folder of the
 * host's landscape storage. doInBackground runs saveLandscape off the main thread, and
 * onPostExecute passes its null, empty or path result to onResult, then runs any queued
 * runWhenDone actions. In gallery mode the archive goes to a temp file that is renamed into place,
 * with the previous file moved aside as ".old" until that rename succeeds. When the photo is not
 * new, its bytes are read back out of the existing archive, so that archive must stay readable
 * until the new one is fully written.
 */
package yo.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;

import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.source.ContentUriSource;
import yo.skyeraser.core.source.PhotoSource;
import yo.skyeraser.core.source.ZipEntrySource;
import yo.skyeraser.util.AppLog;
import yo.skyeraser.utils.StreamUtils;

public class SaveLandscapeTask extends AsyncTask {
    /**
     * When true, the photo at photoUri is deleted after a successful save; whether that deletion
     * works is only logged.
     */
    private boolean deleteSource;
    private final yo.skyeraser.core.PhotoData photoLandscape;
    private yo.skyeraser.core.PhotoLandscapeHelper.Callback2 listener;
    private final Context context;
    /**
     * Helper that supplies cache paths, the landscape file name and the photo blob entry setup and
     * writing.
     */
    private final yo.skyeraser.core.PhotoLandscapeHelper files;

    @Override
    @SuppressLint("NewApi")
    protected Object doInBackground(Object[] params) {
        return saveLandscape();
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((String) result);
        // done is set before the queued actions run, so an action that calls runWhenDone runs at
        // once instead of adding to the list being iterated.
        done = true;
        for (Runnable r : whenDone) {
            r.run();
        }
        whenDone.clear();
    }

    /**
     * Flips once, in onPostExecute; actions registered after that point are never queued.
     */
    private boolean done;
    private final java.util.List<Runnable> whenDone = new java.util.ArrayList<>();

    /**
     * Runs the action on the main thread once the save has finished, or now when it has.
     */
    public void runWhenDone(Runnable action) {
        if (done) {
            action.run();
        } else {
            whenDone.add(action);
        }
    }

    public SaveLandscapeTask(Context ctx, yo.skyeraser.core.PhotoData landscape, yo.skyeraser.core.PhotoLandscapeHelper.Callback2 listener) {
        this.photoLandscape = landscape;
        this.listener = listener;
        this.context = ctx;
        files = new PhotoLandscapeHelper(context);
    }

    protected void onResult(String result) {
        AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "onPostExecute: result=%s", result);
        // In gallery mode an empty or null result means the save failed; in document storage mode
        // only an empty result does.
        if (photoLandscape.isDocumentStorage() ? "".equals(result) : TextUtils.isEmpty(result)) {
            String text = LocaleManager.translate("Error");
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        if (!photoLandscape.isDocumentStorage()) photoLandscape.landscapeInfo.setLocalPath(result);
        if (listener != null) listener.onFinished();
    }

    @SuppressLint("NewApi")
    protected String saveLandscape(String... arg) {
        AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground");
        // Start time, used only for the duration in the final debug log.
        long t = System.currentTimeMillis();
        ZipOutputStream os = null;
        File cacheFile = null;
        // fileToRemove changes role as the save goes on: the local copy of the document, the
        // previous gallery file, or its ".old" backup. It is also the archive the existing photo
        // is read from, and whatever it points to at the end is deleted.
        File fileToRemove = null;
        // Stays null for early gallery setup failures, which onResult treats as an error. It also
        // stays null for a successful document save, which onResult does not treat as an error
        // because only "" counts there.
        String result = null;
        // With verbose logging on, new photos are forced into document storage.
        if (photoLandscape.isNewPhoto() && rs.lib.AppLog.verboseLogging)
            photoLandscape.setDocumentStorage(true);
        try {
            File tempFile = null;
            LandscapeInfo manifest = photoLandscape.landscapeInfo;

            if (photoLandscape.isDocumentStorage() && !photoLandscape.isNewPhoto()) {
                // local copy of the landscape document, the stored photo is read from it
                fileToRemove = this.files.getCacheFile(manifest, 5);
                fileToRemove.getParentFile().mkdirs();
                // The copy starts from an empty file, so no bytes from an earlier copy remain.
                fileToRemove.delete();
                FileOutputStream fos = new FileOutputStream(fileToRemove);

                ParcelFileDescriptor pfd = this.context.getContentResolver().openFileDescriptor(this.photoLandscape.getDocumentUri(), "r");
                StreamUtils.copy(new FileInputStream(pfd.getFileDescriptor()), fos);
            } else if (!photoLandscape.isDocumentStorage()) {
                tempFile = this.files.getCacheFile(manifest, 5);
                if (!tempFile.getParentFile().exists()) {
                    AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: creating temp directory");
                    if (!tempFile.getParentFile().mkdirs()) {
                        return result;
                    }
                }

                if (tempFile.exists()) {
                    AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous temp file");
                    if (!tempFile.delete()) {
                        return result;
                    }
                    // The temp path is fetched again after the old temp file has been deleted.
                    tempFile = this.files.getCacheFile(manifest, 5);
                }

                // Final gallery destination; the temp file is renamed onto it once the archive is
                // complete.
                cacheFile = this.files.getCacheFile(manifest, 1);
                if (!cacheFile.getParentFile().exists() && !cacheFile.getParentFile().mkdirs()) {
                    AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: problem creating landscape gallery dir");
                    return result;
                }
            }

            // Only existing documents reach this branch. If the name now derived from the manifest
            // differs from the current document's name, the old document is deleted, because a new
            // file is created under the derived name below.
            if (this.photoLandscape.isDocumentStorage() && fileToRemove != null) {
                DocumentFile exportPlace = DocumentFile.fromSingleUri(this.context, manifest.getUri());
                String oldFileName = PhotoLandscapeHelper.getLandscapeFileName(manifest);
                if (!oldFileName.equals(exportPlace.getName())) {
                    exportPlace.delete();
                }
            }

            String localPath = photoLandscape.landscapeInfo.getLocalPath();
            if (!photoLandscape.isDocumentStorage() && localPath != null) {
                Uri parsedUri = Uri.parse("file://" + localPath);
                // Names are compared without ".yla". For example, a local path ending in "a.yla"
                // with a new cache name of "b.yla" compares "a" with "b", so fileToRemove becomes
                // the cache file for "a". With equal names, fileToRemove is cacheFile itself.
                String oldFileName = parsedUri.getLastPathSegment().replace(".yla", "");
                String newFileName = cacheFile.getName().replace(".yla", "");
                if (!newFileName.equals(oldFileName)) {
                    AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: file renamed from %s to %s", oldFileName, newFileName);
                    fileToRemove = this.files.getCacheFileForName(oldFileName, 1);
                } else {
                    fileToRemove = cacheFile;
                }

                // The cached thumbnail named after the previous file is removed; a failed delete
                // is only logged and the save continues.
                File cachedThumbFile = new File(this.files.getDirectoryPath(3), fileToRemove.getName() + ".thumb_new2");

                if (cachedThumbFile.exists()) {
                    AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: deleting thumb %s", cachedThumbFile.getAbsolutePath());
                    if (!cachedThumbFile.delete()) {
                        AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can't delete existing thumbnail!");
                    }
                }
            }

            LandscapeViewManifest manifestProxy = manifest.getManifest().getDefaultView();
            // An unset horizon level defaults to 500, and the value is written into the manifest
            // before it is serialized.
            manifestProxy.setHorizonLevel(manifestProxy.isHorizonLevelSet() ? manifestProxy.getHorizonLevel() : 500);


            AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing landscape file ...");
            FileOutputStream tempFileOutputStream;
            if (photoLandscape.isDocumentStorage()) {
                DocumentFile shapshotsFolder = Host.getInstance().getModel().getLandscapeStorage().getDir("my");
                if (shapshotsFolder != null) {
                    String landscapeFileName = PhotoLandscapeHelper.getLandscapeFileName(manifest);
                    // A document with the same name is deleted and created again, and the
                    // landscape's document Uri is switched to the new file.
                    DocumentFile file = shapshotsFolder.findFile(landscapeFileName);
                    if (file != null) {
                        file.delete();
                    }

                    file = shapshotsFolder.createFile("application/yowindow", landscapeFileName);
                    ParcelFileDescriptor pfd = this.context.getContentResolver().openFileDescriptor(file.getUri(), "w");
                    tempFileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    this.photoLandscape.setDocumentUri(file.getUri());
                } else {
                    // Caught below, so this path returns "" in release builds.
                    throw new IOException("Unable to open my directory");
                }
            } else {
                tempFileOutputStream = new FileOutputStream(tempFile);
            }

            ZipOutputStream os2 = new ZipOutputStream(new BufferedOutputStream(tempFileOutputStream));
            os = os2;
            // Level 0 turns off compression for the deflated manifest entry.
            os2.setLevel(0);
            ZipEntry zipEntry = new ZipEntry("landscape.ywlj");
            os.putNextEntry(zipEntry);
            manifest.getManifest().saveJson(os);
            os.closeEntry();

            CRC32 crc = new CRC32();
            zipEntry = new ZipEntry("photo.jpg");
            // configureBlobEntry runs before putNextEntry, because ZipOutputStream needs a STORED
            // entry's size and CRC when the entry is opened.
            zipEntry.setMethod(ZipEntry.STORED);

            AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing photo blob entry ...");
            PhotoSource photoSource;
            // A new photo is read from its content Uri. Otherwise the photo is read from photo.jpg
            // in fileToRemove, which is either the local copy of the document or the previous
            // gallery archive.
            if (photoLandscape.isNewPhoto()) {
                photoSource = new ContentUriSource(context, photoLandscape.photoUri);
            } else {
                ZipFile zipFile = new ZipFile(fileToRemove.getAbsolutePath());
                ZipEntry entry = zipFile.getEntry("photo.jpg");
                photoSource = new ZipEntrySource(entry, zipFile);
            }
            files.configureBlobEntry(photoSource, zipEntry);
            os.putNextEntry(zipEntry);
            files.writePhotoBlob(os, photoSource);

            os.closeEntry();

            ZipEntry zipEntry2 = new ZipEntry("mask.png");
            zipEntry2.setMethod(ZipEntry.STORED);
            Bitmap mask = photoLandscape.mask;
            // With no mask, a fully transparent ARGB bitmap the size of the photo is written
            // instead.
            if (null == mask) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                mask = Bitmap.createBitmap(photoLandscape.photo.getWidth(), photoLandscape.photo.getHeight(), Bitmap.Config.ARGB_8888);
                mask.eraseColor(Color.TRANSPARENT);
            }
            mask.setHasAlpha(true);
            ByteArrayOutputStream maskPng = new ByteArrayOutputStream();
            mask.compress(Bitmap.CompressFormat.PNG, 100, maskPng);
            // Only a bitmap created here is recycled; the landscape's own mask is left usable.
            if (mask != photoLandscape.mask) {
                mask.recycle();
            }
            // The PNG is buffered in memory so its exact size and CRC32 can be set on the STORED
            // entry before writing it.
            zipEntry2.setSize(maskPng.size());
            zipEntry2.setCompressedSize(maskPng.size());

            byte[] maskBytes = maskPng.toByteArray();
            crc.reset();
            crc.update(maskBytes);
            zipEntry2.setCrc(crc.getValue());

            os.putNextEntry(zipEntry2);
            os.write(maskBytes, 0, maskBytes.length);
            os.closeEntry();
            // Closing completes the zip before any rename; the finally block closes it again
            // without raising errors.
            os.close();

            // the previous gallery file is kept aside until the new one is in place
            if (!this.photoLandscape.isDocumentStorage() && cacheFile.exists()) {
                fileToRemove = new File(cacheFile.getAbsolutePath() + ".old");
                // If the previous file cannot be moved aside, the save stops and returns "", so
                // the user sees the error toast.
                if (!cacheFile.renameTo(fileToRemove)) {
                    AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can't save old file: " + cacheFile);
                    return "";
                }
                // The destination path is fetched again after the previous file has been renamed
                // away from it.
                cacheFile = this.files.getCacheFile(manifest, 1);
            }

            AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: saving to gallery landscape file");
            // A failed move puts the previous gallery file back and reports failure.
            if (!this.photoLandscape.isDocumentStorage() && !tempFile.renameTo(cacheFile)) {
                AppLog.error("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: moving temp new file to gallery FAILED!!!");
                // The backup is restored only when fileToRemove really is the ".old" file made
                // just above.
                if (fileToRemove != null && fileToRemove.getPath().equals(cacheFile.getPath() + ".old")) {
                    fileToRemove.renameTo(cacheFile);
                }
                return "";
            }

            // This removes the ".old" backup, a previous file left under an older name, or the
            // local copy of the document.
            if (fileToRemove != null) {
                AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous file");
                fileToRemove.delete();
            }

            AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - t);
            boolean success;
            // A file Uri is deleted through its path and a content Uri through the resolver;
            // success means the file was deleted or at least one row was removed. Any other scheme
            // leaves success false.
            if (deleteSource) {
                success = false;
                final Uri uri = this.photoLandscape.photoUri;
                if (uri.getScheme().startsWith("file")) {
                    String path = uri.getPath();
                    success = new File(path).delete();
                } else if (uri.getScheme().startsWith("content")) {
                    ContentResolver cr = context.getContentResolver();
                    int count = cr.delete(uri, null, null);
                    success = count > 0;
                }
                AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing source %s success=%b", photoLandscape.photoUri, success);
            }

            // Gallery mode returns the absolute path of the new archive; document mode returns
            // null, which is the success value there.
            if (!photoLandscape.isDocumentStorage()) {
                result = cacheFile.getAbsolutePath();
                return result;
            } else {
                return result;
            }
        } catch (Exception e) {
            AppLog.debug("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: error - %s", e.getMessage());
            e.printStackTrace();
            // Debug builds rethrow the failure as an Error, while other builds report it by
            // returning "".
            if (BuildFlags.debugMode) {
                Error error = new Error(e);
                throw error;
            }
            return "";
        } finally {
            IoUtils.closeSilently(os);
        }
    }

    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    public void setListener(PhotoLandscapeHelper.Callback2 callback) {
        this.listener = callback;
    }
}
