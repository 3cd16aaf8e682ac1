/*
 * Loads a landscape photo and its sky mask as bitmaps and resolves the places such photos and
 * landscapes come from. Sources are a picked image URI, a landscape archive reached through a
 * content URI, or a local zip file with a mask.png and photo.jpg entry. Every photo decode goes
 * through readPhoto, which reads the image bounds, picks a power-of-two sample size by probing
 * memory, and rotates the result. The chooser built by createCaptureIntent stores the camera
 * output URI in cameraUri, which handleCaptureResult later returns for camera results. The
 * remaining methods turn picker intents into LoadResult objects and build cache, thumbnail and
 * unique file paths from the integer directory types.
 */
package yo.skyeraser.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.locale.LocaleManager;
import rs.lib.android.util.DeviceInfo;
import rs.lib.display.Point2;
import rs.lib.util.ObjectUtils;
import rs.lib.util.ScreenUtils;
import rs.lib.util.HexFormatter;

import yo.host.startup.AppConfig;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.source.ContentStreams;
import yo.skyeraser.core.source.ContentUriSource;
import yo.skyeraser.core.source.NamedUriSource;
import yo.skyeraser.core.source.PhotoSource;
import yo.skyeraser.core.source.ZipEntrySource;
import yo.skyeraser.util.AppLog;

public class PhotoLandscapeHelper {

    /**
     * Extension shared by every landscape archive name built here: cache files, unique names and
     * directory listings.
     */
    private static final String LANDSCAPE_FILE_EXT = ".yla";
    private static final String MASK_FILE_NAME = "mask.png";
    private static final String PHOTO_FILE_NAME = "photo.jpg";
    private final Context context;

    /**
     * Directory type codes understood by getDirectoryPath; any other value selects the shared
     * landscape folder on external storage.
     */
    private static final int IMPORTED_LANDSCAPES_DIR = 4;
    private static final int CAMERA_DIR = 5;
    private static final int THUMBNAILS_DIR = 3;
    /**
     * Output file handed to camera apps by createCaptureIntent and returned by
     * applyCameraDefaults, so a capture result is only meaningful after that call on the same
     * instance.
     */
    private Uri cameraUri;
    /**
     * Factor applied to the raw ARGB byte count in estimateMemoryMb; setMemoryMultiplier can
     * change it.
     */
    private int memoryMultiplier = 7;
    /**
     * When non-null, readPhoto scales to this size and fails instead of shrinking further when
     * memory runs short.
     */
    private Point2 targetSize;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    /**
     * Picks one of three load paths: a set sourceUri is decoded directly, a content-URI landscape
     * streams its archive, and any other landscape opens its local zip file. A mask already
     * present in photoData is kept and not reloaded. If anything fails, a mask held in photoData
     * is recycled and cleared before the error is rethrown, so the caller never keeps half-loaded
     * data.
     */
    public PhotoData loadPhotoOrLandscape(PhotoData photoData) throws IOException {
        InputStream stream = null;
        ZipFile zipFile = null;
        AppLog.logDebug("PhotoLandscapeHelper", "loadPhotoOrLandscape: photoData=%s", photoData);
        if (photoData.sourceUri != null) loadFromSource(photoData);
        else {
            try {
                // The landscape id is parsed as a URI; it is only used on the content-URI branch.
                Uri uri = Uri.parse(photoData.landscapeInfo.getId());
                if (photoData.landscapeInfo.isContentUri()) {
                    if (photoData.mask == null) {
                        photoData.mask = decodeMaskFromUri(uri);
                        if(photoData.mask == null) throw new IOException((String.format("loadPhotoOrLandscape: problem loading mask")));
                        AppLog.logDebug("PhotoLandscapeHelper", "loadPhotoOrLandscape: loaded mask %d x %d", photoData.mask.getWidth(), photoData.mask.getHeight());
                    }
                    // The photo is read as the archive entry named photo.jpg inside the content
                    // URI.
                    PhotoSource source = new NamedUriSource(context, uri, "photo.jpg");
                    photoData.photo = readPhoto(photoData, source, 0);
                } else {
                    String fullPath = photoData.landscapeInfo.getLocalPath();
                    ObjectUtils.assertNotNull(fullPath, "localPath NULL!");

                    // The zip is closed in the finally block, after readPhoto has finished reading
                    // from its entry.
                    zipFile = new ZipFile(fullPath);
                    if (photoData.mask == null) {
                        AppLog.logDebug("PhotoLandscapeHelper", "loadPhotoOrLandscape: reading mask ...");
                        ZipEntry maskZe = zipFile.getEntry(MASK_FILE_NAME);
                        if(maskZe == null) throw new IOException((String.format("loadPhotoOrLandscape: problem getting zip entry %s", MASK_FILE_NAME)));
                        photoData.mask = decodeEntryBitmap(maskZe, zipFile);
                        AppLog.logDebug("PhotoLandscapeHelper", "loadPhotoOrLandscape: loaded mask %d x %d", photoData.mask.getWidth(), photoData.mask.getHeight());
                    }


                    ZipEntry photoZe = zipFile.getEntry(PHOTO_FILE_NAME);
                    if (photoZe == null) {
                        throw new IOException((String.format("loadPhotoOrLandscape: problem getting zip entry %s", PHOTO_FILE_NAME)));
                    }
                    stream = zipFile.getInputStream(photoZe);
                    photoData.photo = readPhoto(photoData, new ZipEntrySource(photoZe, zipFile), 0);
                }
            } catch (Throwable lastError) {
                if (photoData.mask != null) {
                    photoData.mask.recycle();
                    photoData.mask = null;
                }
                throw lastError;
            } finally {
                IoUtils.closeSilently(stream);
                IoUtils.closeSilently(zipFile);
            }
        }
        return photoData;
    }

    /**
     * Streams the whole archive and decodes each entry named mask.png, so the last matching entry
     * wins. Returns null when no entry matches or decoding fails; the caller turns that into an
     * IOException.
     */
    private Bitmap decodeMaskFromUri(Uri uri) throws IOException {
        Bitmap result = null;
        ZipInputStream zis = new ZipInputStream(ContentStreams.openStream(context, uri));
        ZipEntry ze;
        while (( ze = zis.getNextEntry() ) != null )
        {
            if(ze.getName().equals(MASK_FILE_NAME)) result = BitmapFactory.decodeStream(zis);
        }
        zis.close();
        return result;
    }

    /**
     * Unlike decodeMaskFromUri, a failed decode throws here instead of returning null.
     */
    private Bitmap decodeEntryBitmap(ZipEntry zipEntry, ZipFile zipFile) throws IOException {
        InputStream stream = null;
        Bitmap bitmap;
        try{
            stream = zipFile.getInputStream(zipEntry);
            bitmap = BitmapFactory.decodeStream(stream);
            if(bitmap == null) throw new IOException("Problem decoding stream for " + zipEntry.getName());

        }
        finally {
            if(stream != null) IoUtils.closeSilently(stream);
        }

        return bitmap;
    }

    /**
     * Reads the source once from start to end to get its byte count and CRC-32, then writes both
     * into the entry. The entry then describes uncompressed data, because its size and compressed
     * size are equal. The data itself is written in a second pass by writePhotoBlob, so the source
     * must give the same bytes each time it is opened.
     */
    public void configureBlobEntry(PhotoSource provider, ZipEntry zipEntry) throws IOException {
        AppLog.logDebug("PhotoLandscapeHelper", "configurePhotoBlobZipEntry");
        InputStream stream = null;
        CRC32 crc = new CRC32();
        long size = 0;
        byte[] buffer = new byte[8192];
        int read;
        try {
            stream = provider.openStream();
            if(stream == null) throw new IOException("configurePhotoBlobZipEntry: problem opennig stream");
            while ((read = stream.read(buffer)) != -1) {
                size += read;
                crc.update(buffer, 0, read);
            }
        } finally {
            IoUtils.closeSilently(stream);
        }
        zipEntry.setSize(size);
        zipEntry.setCompressedSize(size);
        zipEntry.setCrc(crc.getValue());
    }

    /**
     * Copies the source into out in 8 KB chunks; only the source stream is closed, and out stays
     * open for the caller.
     */
    public void writePhotoBlob(OutputStream out, PhotoSource provider) throws IOException {
        AppLog.logDebug("PhotoLandscapeHelper", "writePhotoBlob");
        byte[] buffer = new byte[8192];
        InputStream stream = null;
        int read;
        try {
            stream = provider.openStream();
            if(stream == null) throw new IOException("writePhotoBlob: problem openning stream");
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            AppLog.logDebug("PhotoLandscapeHelper", "writePhotoBlob: %d bytes written", read);
        } finally {
            IoUtils.closeSilently(stream);
        }
    }

    /**
     * PNG sources get a generated mask from their transparency; every other type is decoded as a
     * plain photo.
     */
    private void loadFromSource(PhotoData photoData) throws IOException {
        String type = context.getContentResolver().getType(photoData.sourceUri);
        AppLog.logDebug("PhotoLandscapeHelper", "loadDataFromSource: dataType=%s", type);
        boolean b = isPngSource(photoData);
        if(b) loadPngSource(photoData);
        else {
            InputStream stream = null;
            try {
                PhotoSource source = new ContentUriSource(context, photoData.sourceUri);
                photoData.photo = readPhoto(photoData, source, 0);
            } finally {
                IoUtils.closeSilently(stream);
            }
        }
    }

    /**
     * The MIME type is checked first, and the file extension only when the type does not mention
     * png. For example, type image/png gives true, and a null type with a last segment of pic.PNG
     * also gives true.
     */
    private boolean isPngSource(PhotoData photoData) {
        boolean b = false;
        String type = context.getContentResolver().getType(photoData.sourceUri);

        if(type != null && type.toLowerCase().contains("png")) b = true;

        else if(photoData.sourceUri != null) {
            String filename = photoData.sourceUri.getLastPathSegment();
            if(filename != null) b = filename.toLowerCase().endsWith(".png");
        }
        return b;
    }

    /**
     * Decodes the photo, then builds a mask of the same size in which each pixel with alpha below
     * 255 becomes opaque red and each fully opaque pixel becomes transparent.
     */
    private void loadPngSource(PhotoData photoData) throws IOException {
        InputStream stream = null;
        try {
            AppLog.logDebug("PhotoLandscapeHelper", "loadDataFromPngSource: reading image ...");
            PhotoSource source = new ContentUriSource(context, photoData.sourceUri);
            photoData.photo = readPhoto(photoData, source, 0);

            AppLog.logDebug("PhotoLandscapeHelper", "loadDataFromPngSource: generating mask and horizon level detection");
            // The copy is only used as a mutable ARGB_8888 bitmap of the right size; its pixels
            // are fully replaced by setPixels below.
            Bitmap mask = photoData.photo.copy(Bitmap.Config.ARGB_8888, true);
            int photoW = photoData.photo.getWidth();
            int photoH = photoData.photo.getHeight();
            int pixelsCount = photoW * photoH;
            int[] sourcePixels = new int[pixelsCount];
            int[] maskPixels = new int[pixelsCount];

            photoData.photo.getPixels(sourcePixels, 0, photoW, 0, 0, photoW, photoH);
            // transparent pixels become the mask; the lowest transparent row is the horizon
            int horizonLevel = -1;
            for(int i = 0; i < pixelsCount; i++){
                int a = Color.alpha(sourcePixels[i]);
                if(a < 255) {
                    maskPixels[i] = 0xffff0000;
                    // The row is the pixel index divided by the width: with a width of 100, index
                    // 250 lies in row 2. The largest such row is kept.
                    horizonLevel = Math.max(horizonLevel, i / photoW);
                }
                else maskPixels[i] = 0;
            }

            // The horizon is left untouched when the image has no transparent pixel at all.
            if(horizonLevel >= 0) photoData.landscapeInfo.getManifest().getDefaultView().setHorizonLevel(horizonLevel);

            mask.setPixels(maskPixels, 0, photoW, 0, 0, photoW, photoH);
            photoData.mask = mask;

        }
        finally {
            IoUtils.closeSilently(stream);
        }

        AppLog.logDebug("PhotoLandscapeHelper", "loadDataFromPngSource: finished");
    }

    /**
     * Adds the media store orientation to the requested rotation, wrapping at 360: 270 plus 180
     * gives 90.
     */
    private int getTotalRotation(PhotoData photoData, int rotate) {
        int orientation = readOrientation(photoData.sourceUri);
        return (orientation + rotate) % 360;
    }

    /**
     * Decodes in two passes over the same stream: a bounds-only pass, and then a full decode at
     * the chosen sample size. Between them it finds the target size, the rotation and a sample
     * size that fits in memory.
     */
    private Bitmap readPhoto(PhotoData photoData, PhotoSource photoSource, int rotate) throws IOException {
        // editing is the negation of isEditable(); when true, photoData.mask must already be
        // loaded, because its size becomes the target.
        boolean editing = !photoData.isEditable();
        boolean strictSize = targetSize != null;
        AppLog.logDebug("PhotoLandscapeHelper", "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s", rotate, editing, strictSize, photoSource, photoData);

        int totalRotation = getTotalRotation(photoData, rotate);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = photoSource.openStream();
        if(!in.markSupported()) in = new BufferedInputStream(in);
        // Marks the start so resetStream can rewind after the bounds pass; if the rewind fails,
        // the source is opened again.
        in.mark(in.available());

        Bitmap bitmap = null;
        BitmapFactory.decodeStream(in, null, options);

        // Bounds decoding reports a negative size when the data is not a readable image.
        if (options.outWidth < 0 || options.outHeight < 0) {
            throw new IOException("Can't decoding image");
        }

        int[] screenSize = ScreenUtils.getScreenSize(context);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int finalScreenWidth = screenWidth;
        int finalScreenHeight = screenHeight;
        if (editing) {
            finalScreenWidth = photoData.mask.getWidth();
            finalScreenHeight = photoData.mask.getHeight();
        }
        else if(strictSize) {
            finalScreenWidth = (int) targetSize.x;
            finalScreenHeight = (int) targetSize.y;
        }

        AppLog.logDebug("PhotoLandscapeHelper", "readPhoto: destination width=%d, height=%d", finalScreenWidth, finalScreenHeight);

        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        AppLog.logDebug("PhotoLandscapeHelper", "readPhoto: raw image width=%d, height=%d ", photoWidth, photoHeight);
        // The raw size is stored in photoData here and swapped below if the image is rotated by 90
        // or 270 degrees.
        photoData.width = options.outWidth;
        photoData.height = options.outHeight;
        in = resetStream(in, photoSource);
        if (totalRotation == 0 && (photoData.sourceUri == null || !photoData.sourceUri.getScheme().equalsIgnoreCase("http") || !photoData.sourceUri.getScheme().equalsIgnoreCase("https"))) {
            // When the media store reports no rotation, the EXIF rotation is read from the rewound
            // stream.
            totalRotation = ExifUtils.getRotation(in);
        }

        if (totalRotation % 180 != 0) {
            int t = photoData.width;
            photoData.width = photoData.height;
            photoData.height = t;
        }


        // When editing, the ratio compares the photo width with the mask width; otherwise it
        // compares the long side with the short screen side. For a 4000 x 3000 photo on a 1080 x
        // 1920 screen, 4000 / 1080 = 3.7, which floors to 3 and rounds down to a sample size of 2.
        double ss = editing ? (float) photoData.width / finalScreenWidth :
                (float) Math.max(photoData.width, photoData.height) / Math.min(finalScreenWidth, finalScreenHeight);
        int sampleSize = (int) Math.round(Math.floor(ss));
        int scaledInSampleSize = powerOfTwoSampleSize(sampleSize, false);
        // Tries sample sizes 2, 4, 8 and 16 in turn by allocating a test buffer of the estimated
        // size. At sample 2, a 4000 x 3000 photo gives 2000 * 1500 * 4 * 7 bytes, or 80 MB, plus
        // 16 MB of margin, so 96 MB are probed.
        while (scaledInSampleSize <= 16) {
            AppLog.logDebug("PhotoLandscapeHelper", "readPhoto: sample size %d", scaledInSampleSize);
            int estimatedRawSize = estimateMemoryMb(photoData.width / scaledInSampleSize, photoData.height / scaledInSampleSize);
            long requiredSize = estimatedRawSize + (int) Math.round(Math.ceil(estimatedRawSize * 0.2f));

            // The available-memory figure is only logged here; the decision rests on whether the
            // test allocation succeeds.
            long availableSize = Math.round(DeviceInfo.getAvailableMemoryMb());
            AppLog.logDebug("PhotoLandscapeHelper", "readPhoto: testing memory capability. Required %d Mb, available %d Mb", requiredSize, availableSize);
            try {
                testMemoryAllocation(1024 * 1024 * requiredSize);
            } catch (OutOfMemoryError e) {
                AppLog.logDebug("PhotoLandscapeHelper", "testMemoryAllocation: testing FAILED");
                // In edit mode the sample size stays the same; instead the mask editor is switched
                // off, and horizon and crop editing stay on only if hasEnoughMemory allows three
                // and two raw frames plus 4 MB.
                if(editing) {
                    photoData.setMaskEnabled(false);
                    long rawSize = photoData.width / scaledInSampleSize * (photoData.height / scaledInSampleSize) * 4 / 1024 / 1024;
                    photoData.setHorizonEdit(hasEnoughMemory(3 * rawSize));
                    photoData.setCropEdit(hasEnoughMemory( 2 * rawSize + 4));
                    AppLog.log("PhotoLandscapeHelper", "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photoData.isCropEdit(), photoData.isHorizonEdit());

                }
                else if(strictSize) {
                    AppLog.log("PhotoLandscapeHelper", "readPhoto: not enough memory for strict size photo and all needed buffers");
                    throw new PhotoIOException("Not enough memory");

                } else {
                    // Without a strict size, failure doubles the sample size and retries; after 16
                    // the next value, 32, ends the loop and fails below.
                    scaledInSampleSize *= 2;
                    continue;
                }
            }
            break;
        }

        if(scaledInSampleSize > 16) {
            AppLog.log("PhotoLandscapeHelper", "readPhoto: max sample size reached!!!");
            throw new PhotoIOException("Not enough memory");
        }

        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inSampleSize = scaledInSampleSize;
        // The chosen sample size is recorded so callers can relate bitmap pixels to the original
        // image.
        photoData.sampleSize = options1.inSampleSize;
        try {
            in = resetStream(in, photoSource);
            bitmap = BitmapFactory.decodeStream(in, null, options1);
            if (bitmap == null) throw new IOException("Can't load photo");
            if (totalRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(totalRotation);
                // Rotation makes a second bitmap; the unrotated one is recycled straight away so
                // only one full copy stays alive.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        } catch (OutOfMemoryError e) {
            if (bitmap != null) bitmap.recycle();
            throw e;
        } finally {
            IoUtils.closeSilently(in);
        }

        AppLog.logDebug("PhotoLandscapeHelper", "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d", bitmap.getWidth(), bitmap.getHeight(), totalRotation, photoData.sampleSize);
        return bitmap;
    }

    /**
     * Adds a 20% margin, rounded up, and compares the total with the device's available memory.
     * For example, 36 MB requires 36 + 8 = 44 MB.
     */
    private boolean hasEnoughMemory(long maskMb) {
        long requiredSize = maskMb + Math.round(Math.ceil(maskMb *0.2f));
        long availableSize = Math.round(DeviceInfo.getAvailableMemoryMb());
        return availableSize >= requiredSize;
    }

    /**
     * Any OutOfMemoryError from the allocation propagates to readPhoto, which treats it as "too
     * large".
     */
    private void testMemoryAllocation(long bytesSize) {
        // the buffer is allocated only to find out whether that much memory is available
        byte[] buffer = new byte[(int) bytesSize];
        AppLog.logDebug("PhotoLandscapeHelper", "testMemoryAllocation: testing OK.");
        Runtime.getRuntime().gc();
    }


    /**
     * Rewinds to the mark if it is still valid; otherwise closes the stream and opens a new one
     * from the source. Callers must use the returned stream, because it may differ from the
     * argument.
     */
    public static InputStream resetStream(InputStream source, PhotoSource photoProvider) throws IOException {
        try{
            source.reset();
        }
        catch (IOException e) {
            AppLog.logDebug("PhotoLandscapeHelper", "resetStream: reset error %s. Reopening stream.", e);
            IoUtils.closeSilently(source);
            source = photoProvider.openStream();
        }
        return source;
    }

    /**
     * Megabytes for an ARGB bitmap (4 bytes per pixel) times memoryMultiplier, using integer
     * division, so 2000 x 1500 at the default multiplier gives 80.
     */
    private int estimateMemoryMb(int width, int height) {
        return (width * height * 4 * memoryMultiplier) / 1024 / 1024;
    }


    /**
     * Returns 0 for a null URI, a failed or denied query, an empty cursor, or a result without an
     * orientation column.
     */
    public int readOrientation(Uri uri) {
        int orientation = 0;

        if (uri != null) {
            Cursor c = queryContent(context, uri);

            if (c != null) {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    orientation = index != -1 ? c.getInt(index) : 0;
                }

                c.close();
            }
        }

        return orientation;
    }

    /**
     * A SecurityException is swallowed and returns null, the same as a query that yields no
     * cursor.
     */
    public static Cursor queryContent(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (SecurityException e) {
            ///NOP
        }

        return cursor;
    }

    /**
     * Rounds to a power of two through the base-2 logarithm: 3 gives 2 rounding down or 4 rounding
     * up, 8 stays 8, and zero or negative input gives 1.
     */
    public static int powerOfTwoSampleSize(int sampleSize, boolean up) {
        if(sampleSize <= 0) return 1;
        double log = Math.log(sampleSize) / Math.log(2);
        int result;
        if(up) result = (int) Math.pow(2.0, Math.ceil(log));
        else result = (int) Math.pow(2.0, Math.floor(log));
        return result;
    }

    /**
     * Builds a chooser whose main action is a gallery pick, with one extra intent for each camera
     * activity found. Each camera intent is bound to its component and told to write to a fresh
     * UUID-named jpg in the app's camera folder. That URI is kept in cameraUri for
     * handleCaptureResult.
     */
    public Intent createCaptureIntent() throws Exception {
        Intent galleryIntent = null;

        File directory = new File(Environment.getExternalStorageDirectory()
                + File.separator + AppConfig.getAppName() + "/camera" + File.separator);

        directory.mkdirs();

        String fileName = UUID.randomUUID().toString();
        fileName += ".jpg";

        File file = new File(directory, fileName);
        cameraUri = Uri.fromFile(file);
        List<Intent> cameraIntents = new ArrayList<>();

        galleryIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();

        // Throws when no package manager is available, because the camera activities cannot be
        // listed without it.
        if(packageManager == null) throw new Exception("Can't find package manager");

        List<ResolveInfo> listCam = packageManager.queryIntentActivities(galleryIntent, 0);

        for (ResolveInfo res : listCam) {
            if (res.activityInfo == null) continue;
            String packageName = res.activityInfo.packageName;
            Intent cameraIntent = new Intent(galleryIntent);
            cameraIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            cameraIntent.setPackage(packageName);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            cameraIntents.add(cameraIntent);
        }

        Intent openPhotoSourceIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(openPhotoSourceIntent, LocaleManager.translate("Select source"));
        chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        return chooserIntent;
    }

    /**
     * Because i is incremented before use, the first suffix tried is _2: if Sky.yla exists, the
     * next name tried is Sky_2, then Sky_3.
     */
    public String getUniqueName(String baseName, int destination) {
        File file = new File(getDirectoryPath(destination), baseName + LANDSCAPE_FILE_EXT);
        int i = 1;
        String name = baseName;
        while(file.exists()){
            name = baseName + "_" + ++i;
             file = new File(getDirectoryPath(destination), name + LANDSCAPE_FILE_EXT);
        }
        return name;
    }


        /**
         * Outcome of turning a picker or camera result into something loadable. When photo is set,
         * uri points at an image; otherwise landscape holds an archive landscape whose manifest
         * was read. valid starts false and is set only by the loaders in this class.
         */
        public class LoadResult{


        private LandscapeInfo landscape;
        public Uri uri;
        private boolean photo;
        private boolean valid;
        private boolean local;
        /**
         * Stays 0 unless loadLandscapeFromZip could not open the stream, in which case it is -1.
         */
        public int errorCode;
        private boolean contentUri;
        public boolean isContentUri() {
            return contentUri;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isPhoto() {
            return photo;
        }

        public LandscapeInfo getLandscape() {
        return landscape;
    }
    }

    /**
     * Only request code 100 with RESULT_OK is accepted; anything else returns an invalid result.
     * Camera results use the stored cameraUri. Picked URIs whose path ends in yla load as
     * landscape archives, and other URIs are treated as plain pictures.
     */
    public LoadResult handleCaptureResult(int requestCode, int resultCode, Intent data) {
        LoadResult result = new LoadResult();
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            result.valid = true;
            if(isCameraIntent(data))
                applyCameraDefaults(result);
        else {
                Uri uri = data.getData();
                if(uri == null) result.valid = false;
                else if(uri.getPath().endsWith("yla")) {
                    loadLandscapeFromZip(result, uri);
                }
                else applyUriDefaults(uri, result);
            }
        }

        return result;
    }

    /**
     * Image MIME types and image extensions are treated as pictures, and every other URI is tried
     * as a landscape archive. data itself must not be null.
     */
    public LoadResult loadFromIntent(Intent data) {
        LoadResult result = new LoadResult();
        Uri uri = data.getData();
        if(uri == null) result.valid = false;
        else {
            result.valid = true;
            if(isImageType(data) || isImageFile(data)) applyUriDefaults(uri, result);
            else loadLandscapeFromZip(result, uri);
        }
        return result;
    }

    /**
     * Compares the last path segment case-insensitively against the png, jpg and jpeg extensions.
     */
    private boolean isImageFile(Intent data) {
        boolean b = false;
        Uri uri = data.getData();
        if(uri != null) {
            String lastPathSegment = uri.getLastPathSegment();
            lastPathSegment = lastPathSegment.toLowerCase();
            b = lastPathSegment.endsWith(".png") ||
                    lastPathSegment.endsWith(".jpg") ||
                    lastPathSegment.endsWith(".jpeg");
        }
        return b;
    }

    /**
     * Only JPEG and PNG image types match; image/gif, for example, gives false.
     */
    public boolean isImageType(Intent intent) {
        boolean b = false;
        String type = intent.getType();
        if(type != null && type.startsWith("image"))
            b = type.contains("jpeg") || type.contains("png");
        return b;
    }

    /**
     * Leaves landscape null; the caller gets only the file URI the camera app was told to write
     * to.
     */
    private void applyCameraDefaults(LoadResult result) {
        result.uri = cameraUri;
        result.local = true;
        result.photo = true;
    }



    private void applyUriDefaults(Uri uri, LoadResult result) {
        LandscapeInfo landscape = new LandscapeInfo(null);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setType("picture");
        manifest.getDefaultView().setOutlineBlurRequired(true);
        landscape.setManifest(manifest);
        result.photo = true;
        result.landscape = landscape;
        result.uri = uri;

        String path = uri.toString();
        if(TextUtils.isEmpty(uri.getScheme()) && path.startsWith("/")) {
            result.uri = Uri.parse("file://" + path);
        }
    }

    /**
     * Returns the media store TITLE when the query yields a row that has that column, and
     * otherwise defaultName.
     */
    public static String queryDisplayName(Context context, Uri uri, String defaultName) {
        String fileName = defaultName;
        Cursor cursor = queryContent(context, uri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if(cursor.getColumnIndex(MediaStore.Images.Media.TITLE) >= 0)
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
            }
            cursor.close();
        }
        return fileName;
    }

    /**
     * Scans the archive for the first entry whose name ends in ywlj and stops there. A landscape
     * already held in the shared collection under this URI string is reused without reading the
     * manifest; otherwise the manifest is parsed and the new landscape is registered. Any
     * exception, or the lack of a manifest, marks the result invalid.
     */
    public void loadLandscapeFromZip(LoadResult result, Uri uri) {
        ZipInputStream zis = null;
        try {
            InputStream stream = ContentStreams.openStream(context, uri);
            if(stream == null) {
                result.valid = false;
                result.errorCode = -1;
                return;
            }
            zis = new ZipInputStream(stream);
            ZipEntry ze;
            while (( ze = zis.getNextEntry() ) != null )
            {
                boolean isManifestEntry = ze.getName().endsWith("ywlj");
                if(isManifestEntry) {
                    String id = uri.toString();
                    result.landscape = LandscapeInfoCollection.geti().get(id);
                    if(result.landscape == null) {
                        result.landscape = new LandscapeInfo(id);
                        LandscapeManifest manifest = LandscapeManifest.loadJson(zis);
                        result.landscape.setManifest(manifest);
                        LandscapeInfoCollection.geti().put(result.landscape);
                    }
                    break;
                }
                zis.closeEntry();
            }

            ObjectUtils.check(result.landscape != null && result.landscape.hasManifest(), "Landscape manifest NOT loaded");
            if(result.landscape != null && !result.landscape.hasManifest()) rs.lib.AppLog.assertLabeled("Landscape manifest NOT loaded");

            if(result.landscape == null || !result.landscape.hasManifest())
                result.valid = false;
            else {
                result.photo = false;
                // contentUri tells loadPhotoOrLandscape to stream the archive through the resolver
                // instead of opening a local zip file.
                result.contentUri = uri.getScheme().equals(ContentResolver.SCHEME_CONTENT);
            }
        } catch (Exception e) {
            rs.lib.AppLog.logException(e);
            result.valid = false;
        } finally {
            IoUtils.closeSilently(zis);
        }
    }


    /**
     * A null intent also counts as a camera result.
     */
    private boolean isCameraIntent(Intent data) {
        return data == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
    }

    public interface Callback2 {
        void onFinished();
    }

    /**
     * True only when the cache file named after the landscape's manifest exists in the given
     * directory type.
     */
    public boolean hasCachedFile(PhotoData photoData, int cacheDirectoryType) {
        File file = getCacheFile(photoData.landscapeInfo, cacheDirectoryType);
        return file != null && file.exists();
    }

    public File getCacheFile(LandscapeInfo landscape, int cacheDirectoryType) {
        String dir = getDirectoryPath(cacheDirectoryType);
        return new File(dir, getLandscapeFileName(landscape));
    }


    public File getCacheFileForName(String name, int cacheDirectoryType) {
        String dir = getDirectoryPath(cacheDirectoryType);
        return new File(dir, name + LANDSCAPE_FILE_EXT);
    }

    /**
     * The file name comes from the manifest name, so two landscapes with the same name map to the
     * same cache file.
     */
    public static String getLandscapeFileName(LandscapeInfo landscape) {
        return landscape.getManifest().getName() + LANDSCAPE_FILE_EXT;
    }

    /**
     * Returns an empty list when the directory cannot be listed, and otherwise only the regular
     * files ending in the landscape extension.
     */
    public static List<File> listLandscapeFiles(File dir) {
        List<File> result;
        File[] files = dir.listFiles();
        if(files == null) result = Collections.emptyList();
        else {
            result = new ArrayList<>();
            for(int i = 0; i < files.length; i++) {
                File file = files[i];
                if(file.isFile() && file.getName().endsWith(LANDSCAPE_FILE_EXT))
                    result.add(file);
            }
        }
        return result;
    }


    public String getDirectoryPath(int type) {
        String path;
        switch (type){
            // Camera temp files go to the external cache and thumbnails to the internal cache.
            // Imported landscapes fall back to the internal cache when there is no external cache.
            case CAMERA_DIR: path = new File(context.getExternalCacheDir(), ".landscapes_temp").getAbsolutePath(); break;
            case THUMBNAILS_DIR: path = new File(context.getCacheDir().getAbsolutePath(), ".thumbnails").getAbsolutePath(); break;
            case IMPORTED_LANDSCAPES_DIR:
                File externalCacheDir = context.getExternalCacheDir();
                if(externalCacheDir == null) externalCacheDir = context.getCacheDir();
                path = new File(externalCacheDir, "imported_landscapes").getAbsolutePath();
                break;
            default:
                path = Environment.getExternalStorageDirectory() + File.separator + AppConfig.getAppName() + File.separator + "landscape";
        }
        return path;
    }

    public File getUniqueFileInCache(String baseName, int dirName) {
        return createUniqueFile(baseName, new File(getDirectoryPath(dirName)));
    }

    /**
     * Starts with the bare name and then counts from _1: if Sky.yla exists, Sky_1.yla is tried,
     * then Sky_2.yla. The name is only chosen here; the file is not created.
     */
    public static File createUniqueFile(String baseName, File dir) {
        int count = 0;
        File file = new File(dir, baseName + PhotoLandscapeHelper.LANDSCAPE_FILE_EXT);
        while(file.exists()) file = new File(dir, baseName + "_" + ++count + PhotoLandscapeHelper.LANDSCAPE_FILE_EXT);
        return file;
    }

    /**
     * Returns a new rotated bitmap; the source is left for the caller to recycle.
     */
    public Bitmap rotateBitmap(Bitmap source, int rotate) {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate % 360);
        return Bitmap.createBitmap(source, 0,0, source.getWidth(), source.getHeight(), matrix, false);
    }

    /**
     * Passing null turns strict sizing off again, so readPhoto falls back to the screen size.
     */
    public void setTargetSize(Point2 targetSize) {
        this.targetSize = targetSize;
    }

    public void setMemoryMultiplier(int memoryMultiplier) {
        this.memoryMultiplier = memoryMultiplier;
    }

    /**
     * Landscapes known only by a content URL, with no local path, are named by the hex of the
     * URI's last path segment. All others use the name of their local file. Both add the same
     * suffix and live in the thumbnails directory.
     */
    public File getThumbnailFile(LandscapeInfo landscape) {
        String filePath = getThumbnailDirectory();
        String landscapeLocalPath = landscape.getLocalPath();
        File thumbnailFile;
        if(landscapeLocalPath == null && LandscapeInfo.isContentUrl(landscape.getId())) {
            Uri uri = landscape.getUri();
            String hash = HexFormatter.INSTANCE.encodeHex(uri.getLastPathSegment()) + ".thumb_new2";

            thumbnailFile = new File(filePath, hash);
        }
        else {
            File landscapeFile = new File(landscapeLocalPath);
            thumbnailFile = new File(filePath, landscapeFile.getName() + ".thumb_new2");
        }
        return thumbnailFile;
    }

    public String getThumbnailDirectory() {
        return getDirectoryPath(THUMBNAILS_DIR);
    }
}
