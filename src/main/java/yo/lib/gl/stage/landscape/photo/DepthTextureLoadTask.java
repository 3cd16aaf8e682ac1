/*
 * Decodes one image from a landscape on a background thread into a pixel buffer for a texture. The
 * landscape can be a content URI to a zip stream, a zip file or a directory. load starts a thread
 * running loadBitmaps, which picks the container and reads the image bounds to choose a
 * power-of-two sample size. It then decodes with EXIF rotation, doubling the sample size after
 * out-of-memory errors up to 16. Outcomes are posted back through the thread controller to
 * errorFinish or finish, and doFinish then hands the buffer and sample size to the base texture.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.bitmap.ByteBufferPixelBuffer;
import rs.lib.task.TaskEvent;
import rs.lib.gl.TextureUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class DepthTextureLoadTask extends TextureNode {
    private LandscapeInfo myLandscapeInfo;
    private final String myFileName;
    private ByteBufferPixelBuffer myPixelBuffer;
    private Bitmap myBitmap;
    private boolean myIsContentUrl;
    private File myLandscapeDir;
    private ZipFile myZipFile;
    private int mySampleSize;

    /**
     * Naming the texture after the task ties them together in logs. Allowing user retry routes
     * retries through doRetry to load.
     */
    public DepthTextureLoadTask(Texture texture, LandscapeInfo landscapeInfo, String fileName) {
        super(texture);

        myLandscapeInfo = landscapeInfo;
        myFileName = fileName;
        setName("DepthTextureLoadTask, url=" + landscapeInfo.getId() + "/" + fileName);
        texture.setName(getName());
        setUserCanRetryAfterError(true);
    }

    @Override
    protected void doStart() {
        load();
    }

    @Override
    protected void doRetry(boolean isTotal) {
        load();
    }

    private void load() {
        String url = myLandscapeInfo.getLocalPath() + "/" + myFileName;
        File file = new File(url);
        if (file.isFile() && !file.exists()) {
            errorFinish(new TaskError("error", "file missing"));
            return;
        }

        // The finally block closes the zip file on every exit path of loadBitmaps, error returns
        // included.
        new Thread(() -> {
            try {
                loadBitmaps();
            } finally {
                IoUtils.closeSilently(myZipFile);
                myZipFile = null;
            }
        }).start();

    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        AppLog.log("DepthTextureLoadTask.doFinish(), myName=" + getName() + ", myIsSuccess=" + isSuccess() + ", cancelled=" + isCancelled());
        // The buffer is installed only on success. The sample size is recorded with it so the
        // texture knows the image was downscaled.
        if (!isCancelled() && getError() == null) {
            myBaseTexture.setPixelBufferAndResetPath(myPixelBuffer);
            myBaseTexture.setSampleSize(mySampleSize);
        }
    }

    private void loadBitmaps() {
        try {
            // For a content URL the id itself is the URI read by openInputStream. Otherwise the
            // local path is either a zip file or a directory.
            if (LandscapeInfo.isContentUrl(myLandscapeInfo.getId())) {
                myIsContentUrl = true;
            } else {
                String url = myLandscapeInfo.getLocalPath();
                File file = new File(url); // either path to dir or zip
                if (file.isFile()) {
                    if (!file.exists()) {
                        onBitmapsThreadError(new TaskError("error", "file NOT found " + url));
                        return;
                    }
                    myZipFile = new ZipFile(file.getAbsolutePath());
                } else {
                    myLandscapeDir = file;
                }
            }
        } catch (FileNotFoundException e) {
            onBitmapsThreadError(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
            return;
        } catch (IOException e) {
            onBitmapsThreadError(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
            return;
        }

        mySampleSize = 1;

        InputStream is = null;

        try {
            is = openInputStream(myFileName);
            if (is == null) {
                onBitmapsThreadError(new TaskError("error", "Can't open " + myFileName));
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the size without allocating pixels. Its stream is then
            // closed because readBitmap opens its own.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            IoUtils.closeSilently(is);
            int screenWidth = DisplayConfig.getWidth();
            int screenHeight = DisplayConfig.getHeight();

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            // The width is compared with the larger screen side. Example: 4000 pixels on a 1920 by
            // 1080 screen floors to 2, which toPowerOfTwo turns into the starting sample size.
            mySampleSize =  ObjectUtils.toPowerOfTwo((int)Math.floor((float)originalWidth / Math.max(screenWidth, screenHeight)));
        } catch (IOException e) {
            IoUtils.closeSilently(is);
            onBitmapsThreadError(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
            return;
        }

        // Each attempt either produces a buffer and breaks out, or, after an out-of-memory error,
        // doubles the sample size and retries. Example: 4, 8, 16, then 32 leaves the loop and
        // reports an error. The finally block recycles the bitmap after every attempt, success
        // included.
        while (true) {
            if (mySampleSize <= 16) {
                doBitmapLoop: {
                    try {
                        myBitmap = readBitmap();
                        if (myBitmap == null) {
                            Crashlytics.setString("landscapeId", myLandscapeInfo.getId());
                            Crashlytics.logException(new IllegalStateException("Can't load landscape image"));
                            onBitmapsThreadError(new TaskError("error", "Can't load landscape"));
                            return;
                        }
                        // A recycled bitmap is reported to Crashlytics and the thread returns
                        // without posting success or error.
                        if (myBitmap.isRecycled()) {
                            Crashlytics.setString("landscapeId", myLandscapeInfo.getId());
                            Crashlytics.setBool("cancelled", isCancelled());
                            Crashlytics.setBool("disposed", getMyIsDisposed());
                            Crashlytics.logException(new IllegalStateException("Bitmap recycled"));
                            return;
                        }
                        System.currentTimeMillis();
                        // ALPHA_8 bitmaps become alpha textures; any other config becomes RGB.
                        int format = myBitmap.getConfig() == Bitmap.Config.ALPHA_8 ? TextureUtil.FORMAT_ALPHA : TextureUtil.FORMAT_RGB;
                        myPixelBuffer = TextureUtil.createPixelBuffer(myBitmap, format, getName());
                        break doBitmapLoop;
                    } catch (IOException e) {
                        onBitmapsThreadError(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
                        return;
                    } catch (OutOfMemoryError e) {
                    } finally {
                        recycleBitmaps();
                    }
                    mySampleSize *= 2;
                    continue;
                }
            }
            break;
        }
        if (mySampleSize > 16) {
            onBitmapsThreadError(new TaskError("error", "Can't load landscape"));
        } else {
            onBitmapsThreadSuccess();
        }
    }

    /**
     * Runs on the controller thread. If the task was cancelled or has already failed, it frees the
     * buffer and bitmap instead of reporting a second error.
     */
    private void onBitmapsThreadError(TaskError error) {
        getThreadController().post(() -> {
            if (isCancelled() || getError() != null) {
                if (myPixelBuffer != null) {
                    myPixelBuffer.release(getName());
                    myPixelBuffer = null;
                }
                recycleBitmaps();
            } else {
                --AppLog.lastLogMillis;
                errorFinish(error);
            }
        });
    }

    private void onBitmapsThreadSuccess() {
        // Nothing is posted once the controller is disposed. A cancel that arrives before the
        // posted call runs frees the buffer instead of finishing.
        if (getThreadController().isDisposed()) return;

        getThreadController().callSoon(() -> {
            if (isCancelled()) {
                if (myPixelBuffer != null) {
                    myPixelBuffer.release(getName());
                    myPixelBuffer = null;
                }
                recycleBitmaps();
                return null;
            }
            --AppLog.lastLogMillis;
            finish();
            return null;
        });
    }

    private void recycleBitmaps() {
        if (myBitmap != null) {
            myBitmap.recycle();
            myBitmap = null;
        }
    }

    private InputStream openInputStream(String name) throws IOException {
        ZipEntry e;

        InputStream is = null;
        Engine engine = Engine.getInstance();
        Context ctx = engine.getContext();
        // The zip stream is scanned entry by entry and returned positioned at the matching entry.
        // With no match it is closed and null is returned.
        if (myIsContentUrl) {
            String urlStr = myLandscapeInfo.getId();
            InputStream iis = ctx.getContentResolver().openInputStream(Uri.parse(urlStr));
            ZipInputStream zis = new ZipInputStream(iis);
            is = zis;
            for (; (e = zis.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals(name)) {
                    return is;
                }
            }
            zis.close();
            return null;
        } else if (myZipFile != null) {
            e = myZipFile.getEntry(name);
            if (e == null) {
                return null;
            }
            is = myZipFile.getInputStream(e); // note that ZipFile.close() closes all individual streams
        } else {
            File file = new File(myLandscapeDir, name);
            if (!file.exists()) {
                return null;
            }
            is = new FileInputStream(file);
        }
        return is;
    }

    /**
     * Tries to rewind to the mark. If that fails, the stream is closed and the entry is reopened
     * from the start.
     */
    private InputStream resetStream(InputStream is, String name) throws IOException {
        try {
            is.reset();

        } catch (IOException e) {
            IoUtils.closeSilently(is);

            is = openInputStream(name);
        }
        return is;
    }

    private Bitmap readBitmap() throws IOException {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mySampleSize;
        options.inMutable = true;
        InputStream is = null;
        Bitmap decoded = null;

        try {
            is = openInputStream(myFileName);
            // Buffering lets the EXIF read be followed by a rewind; when the rewind fails,
            // resetStream reopens the entry.
            if (!is.markSupported()) {
                // if it works with mark, do mark+rewind to save creating new stream
                is = new BufferedInputStream(is);
            }
            int rotation = ExifUtils.getRotation(is);
            is = resetStream(is, myFileName);
            decoded = BitmapFactory.decodeStream(is, null, options);
            // A failed decode deletes the file in directory mode and throws, and loadBitmaps
            // reports that as an error.
            if (decoded == null) {
                removeBrokenFile();
                throw new IOException("Can't load photo");
            }

            bitmap = BitmapUtil.rotateBitmap2(decoded, rotation);

            return bitmap;

        } catch (OutOfMemoryError e) {
            if (decoded != null) {
                decoded.recycle();
                if (myPixelBuffer != null) myPixelBuffer.release(getName());
                Crashlytics.setString("landscapeId", myLandscapeInfo.getId());
                Crashlytics.logException(e);
            } else throw e;
       } finally {
           IoUtils.closeSilently(is);
        }

        return bitmap;
    }

    private void removeBrokenFile() {
        // Deletion happens only when no zip file is open, that is, for files in a directory.
        if (myZipFile == null) {
            File file = new File(myLandscapeDir, myFileName);
            if (file.exists()) file.delete();
        }
    }

    /**
     * Holds the constructor arguments so TextureNode.Builder can create a fresh task, e.g. for
     * each load.
     */
    public static class Builder extends TextureNode.Builder {
        private final Texture myTexture;
        private final LandscapeInfo myLandscapeInfo;
        private final String myFileName;

        public Builder(Texture texture, LandscapeInfo landscapeInfo, String fileName) {
            myTexture = texture;
            myLandscapeInfo = landscapeInfo;
            myFileName = fileName;
        }

        @Override
        public TextureNode create() {
            return new DepthTextureLoadTask(myTexture, myLandscapeInfo, myFileName);
        }
    }
}
