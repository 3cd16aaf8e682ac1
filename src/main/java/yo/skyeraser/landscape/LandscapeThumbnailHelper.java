/*
 * Renders a JPEG thumbnail for a photo landscape archive by decoding its photo.jpg and mask.png
 * entries at reduced size, tinting the mask, laying it semi-transparently over the photo and
 * rotating both by the manifest's default view rotation. generate drives the work: it stores the
 * target size and source uri in fields, calls loadLayers to fill the photo and mask fields,
 * composes the result and writes it to the file chosen by PhotoLandscapeHelper. Content uris are
 * scanned as a zip stream and each layer is reopened by name, while other uris are treated as file
 * paths and read through ZipFile. Both decode helpers subsample relative to screen size, crop to
 * the target size and apply EXIF rotation.
 */
package yo.skyeraser.landscape;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.util.ObjectUtils;
import rs.lib.util.ScreenUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.source.ContentStreams;
import yo.skyeraser.core.source.NamedUriSource;
import yo.skyeraser.core.source.PhotoSource;
import yo.skyeraser.image.BitmapUtils;

public class LandscapeThumbnailHelper {
  private static Paint overlayPaint = new Paint();
  private static Paint tintPaint;
  /**
   * Layer bitmaps owned by this helper: loadLayers fills them and recycleBitmaps frees and nulls
   * them, so they only hold data during a generate call.
   */
  private Bitmap photo;
  private Bitmap mask;
  private int targetHeight;
  private int targetWidth;
  private Uri sourceUri;
  private Context context = Engine.getInstance().getContext();
  private String landscapeId;
  private final PhotoLandscapeHelper cache;

  static {
    // An alpha of 180 out of 255 draws the mask overlay about 70% opaque over the photo.
    overlayPaint.setAlpha(180);
    tintPaint = new Paint();
    // With SRC_IN, every mask pixel takes this filter colour but keeps its own alpha, so the
    // mask's shape survives while its colours are replaced.
    ColorFilter tintFilter = new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN);
    tintPaint.setColorFilter(tintFilter);
  }

  public LandscapeThumbnailHelper(String id) {
    this.landscapeId = id;
    this.cache = new PhotoLandscapeHelper(context);
  }

  /**
   * An existing thumbnail file is returned at once, without decoding anything. Otherwise null is
   * returned when either layer can't be produced. The target size and uri fields must be assigned
   * before loadLayers runs, because it reads them.
   */
  public File generate(Uri uri, LandscapeInfo info, int width, int height) {
    long time = System.currentTimeMillis();
    this.targetWidth = width;
    this.targetHeight = height;
    this.sourceUri = uri;
    File file = this.cache.getThumbnailFile(info);
    File folder = file.getParentFile();
    // The parent folder is created before the existence check so the FileOutputStream below has a
    // directory to write into.
    if (!folder.exists()) {
      folder.mkdirs();
    }

    if (file.exists()) {
      return file;
    }
    loadLayers();
    // The layer fields decide success, not the boolean from loadLayers: an archive lacking an
    // entry and a read failure both leave a field null.
    if (mask == null || photo == null) {
      recycleBitmaps();
      return null;
    }
    // A Canvas can only draw into a mutable bitmap, and decoded or rotated bitmaps may be
    // immutable, so an ARGB_8888 copy replaces the original, which is then recycled.
    if (!this.mask.isMutable()) {
      Bitmap mask = this.mask.copy(Bitmap.Config.ARGB_8888, true);
      if (mask == null) {
        recycleBitmaps();
        return null;
      } else {
        this.mask.recycle();
        this.mask = mask;
      }
    }

    //draw mask in color
    Canvas tintCanvas = new Canvas(mask);
    // The mask is drawn onto itself through tintPaint, recolouring it in place.
    tintCanvas.drawBitmap(mask, 0, 0, tintPaint);
    //create result bitmap
    LandscapeViewManifest defaultView = info.getManifest().getDefaultView();
    int rotation = defaultView.getRotation();
    // Quarter turns decide whether width and height swap: 90 gives 1 (swap), 180 gives 2 % 2 = 0
    // (no swap), 270 gives 3 (swap).
    boolean swapSides = rotation / 90 % 2 != 0;
    Bitmap result = Bitmap.createBitmap(swapSides ? photo.getHeight() : photo.getWidth(),
        swapSides ? photo.getWidth() : photo.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    Matrix matrix = new Matrix();
    if (rotation != 0) {
      // The matrix is built from the photo's size, and the mask is drawn under the same matrix, so
      // the mask lines up only because both layers were cropped to the same target size.
      BitmapUtils.applyRotation(matrix, rotation, photo.getWidth(), photo.getHeight());
    }
    canvas.save();
    canvas.concat(matrix);
    canvas.drawBitmap(photo, 0, 0, null);
    canvas.drawBitmap(mask, 0, 0, overlayPaint);
    canvas.restore();
    // The layers are freed before compression because only the composed result is still needed.
    recycleBitmaps();
    try {
      FileOutputStream os = new FileOutputStream(file);
      result.compress(Bitmap.CompressFormat.JPEG, 100, os);
      os.flush();
      os.close();
    } catch (IOException e) {
      AppLog.logSevereTagged("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: " + e.toString());
      e.printStackTrace();
    }
    result.recycle();
    return file;
  }

  /**
   * Load layers photo.jpg and mask.png from ywp file
   *
   * @return false if error occurred, true in other case
   */
  private boolean loadLayers() {
    String scheme = sourceUri.getScheme();
    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
      ZipInputStream zis = null;
      try {
        // This stream only reveals which entries exist; each matching entry is decoded through a
        // NamedUriSource, which opens the uri again by itself. The loop stops as soon as both
        // layers are loaded.
        InputStream is = ContentStreams.openStream(this.context, this.sourceUri);
        if (is == null) {
          return false;
        }
        zis = new ZipInputStream(is);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
          switch (entry.getName()) {
            case "photo.jpg":
              NamedUriSource photoSource = new NamedUriSource(this.context, sourceUri, "photo.jpg");
              photo = decodeScaled(photoSource, this.targetWidth, this.targetHeight);
              break;
            case "mask.png":
              NamedUriSource maskSource = new NamedUriSource(this.context, sourceUri, "mask.png");
              mask = decodeScaled(maskSource, this.targetWidth, this.targetHeight);
              break;
          }
          if (mask != null && photo != null) {
            break;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        recycleBitmaps();
        return false;
      } finally {
        IoUtils.closeSilently(zis);
      }
    } else {
      ZipFile zipFile = null;
      try {
        // ZipFile gives random access, so each matching entry is decoded straight from its own
        // entry stream.
        zipFile = new ZipFile(sourceUri.toString().replace("file://", ""));
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
          ZipEntry entry = entries.nextElement();
          String name = entry.getName();
          switch (name) {
            case "photo.jpg":
              photo = decodeScaledFromZip(zipFile, entry, targetWidth, targetHeight);
              break;
            case "mask.png":
              mask = decodeScaledFromZip(zipFile, entry, targetWidth, targetHeight);
              break;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        recycleBitmaps();
        return false;
      } finally {
        IoUtils.closeSilently(zipFile);
      }
    }
    return true;
  }

  /**
   * Nulled fields are skipped, so this can be called repeatedly without recycling a bitmap twice.
   */
  private void recycleBitmaps() {
    if (this.mask != null) {
      this.mask.recycle();
      this.mask = null;
    }
    if (this.photo != null) {
      this.photo.recycle();
      this.photo = null;
    }
  }

  /**
   * Rounds up to the next power of two, and non-positive input gives 1. For example, 3 gives log2
   * ≈ 1.58, ceil 2, result 4; 1 gives log2 0, result 1.
   */
  private static int toPowerOfTwo(int n) {
    if (n <= 0) {
      return 1;
    }
    double d = Math.log(n) / Math.log(2.0);
    return (int) Math.pow(2.0, Math.ceil(d));
  }


  /**
   * Decodes in three passes: bounds only, then a subsampled decode from a freshly opened stream,
   * then another stream for the EXIF rotation. The image is centre-cropped to width×height, or to
   * height×width when the rotation is 90 or 270, so that it ends at width×height after
   * rotateBitmap2. Returns null when decoding yields nothing, and turns OutOfMemoryError into
   * IOException.
   */
  public static Bitmap decodeScaled(PhotoSource photoSource, int width, int height) throws IOException {
    BitmapFactory.Options options = null;
    InputStream is = photoSource.openStream();
    Bitmap decoded = null;
    Bitmap result = null;
    options = new BitmapFactory.Options();

    options.inJustDecodeBounds = true;
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }
    is.mark(1024 * 1024);
    BitmapFactory.decodeStream(is, null, options);
    int[] screenSize = ScreenUtils.getScreenSize(Engine.getInstance().getContext());
    int screenWidth = screenSize[0];
    int screenHeight = screenSize[1];
    int originalWidth = options.outWidth;
    int originalHeight = options.outHeight;
    options = new BitmapFactory.Options();
    // The sample size is the next power of two at or above floor(longest image side / shortest
    // screen side). For a 4000 px photo on a 1080 px wide screen: 4000/1080 ≈ 3.7, floored to 3,
    // rounded up to 4, so the photo decodes at 1000 px.
    int scale = toPowerOfTwo((int) Math.round(Math.floor((float) Math.max(originalWidth, originalHeight) / (float) Math.min(screenWidth, screenHeight))));
    options.inSampleSize = scale;
    InputStream stream = photoSource.openStream();
    try {
      decoded = BitmapFactory.decodeStream(stream, null, options);
    } catch (OutOfMemoryError error) {
      if (decoded != null) {
        decoded.recycle();
      }
      throw new IOException("Unable decode image");
    }

      if (decoded == null) {
        return null;
      }
      stream = photoSource.openStream();
      int rotation = ExifUtils.getRotation(stream);
      int swap = rotation / 90 % 2;
      Bitmap thumb;
      if (swap != 0) {
        thumb = ThumbnailUtils.extractThumbnail(decoded, height, width);
      } else {
        thumb = ThumbnailUtils.extractThumbnail(decoded, width, height);
      }
      decoded.recycle();
      ObjectUtils.check(!thumb.isRecycled(), "thumb is recycled!");
      if (thumb.isRecycled()) {
        AppLog.assertLabeled("thumb is recycled!");
        return null;
      }
      IoUtils.closeSilently(stream);
      result = BitmapUtil.rotateBitmap2(thumb, rotation);
    return result;
  }

  /**
   * Follows the same steps as decodeScaled, but rewinds the entry stream through reopenStream
   * instead of opening a new source each time.
   */
  public static Bitmap decodeScaledFromZip(ZipFile zipFile, ZipEntry zipEntry, int width, int height) throws IOException {
      BitmapFactory.Options options = null;
      InputStream is = zipFile.getInputStream(zipEntry);
      Bitmap decoded = null;
      Bitmap result = null;
      options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        if (!is.markSupported()) {
          is = new BufferedInputStream(is);
        }
        // The 1 MiB mark lets the later reset rewind, as long as the bounds pass read no further
        // than that.
        is.mark(1024 * 1024);
        BitmapFactory.decodeStream(is, null, options);
        int[] screenSize = ScreenUtils.getScreenSize(Engine.getInstance().getContext());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        options = new BitmapFactory.Options();
        int scale = toPowerOfTwo((int) Math.round(Math.floor((float) Math.max(originalWidth, originalHeight) / (float) Math.min(screenWidth, screenHeight))));
        options.inSampleSize = scale;
        InputStream stream = reopenStream(is, zipFile, zipEntry);
    try {
      decoded = BitmapFactory.decodeStream(stream, null, options);
    } catch (OutOfMemoryError error) {
      if (decoded != null) {
        decoded.recycle();
      }
      throw new IOException("Unable decode image");
    }

        if (decoded == null) {
          return null;
        }
        stream = reopenStream(stream, zipFile, zipEntry);
        int rotation = ExifUtils.getRotation(stream);
        int swap = rotation / 90 % 2;
        Bitmap thumb;
        if (swap != 0) {
          thumb = ThumbnailUtils.extractThumbnail(decoded, height, width);
        } else {
          thumb = ThumbnailUtils.extractThumbnail(decoded, width, height);
        }
        decoded.recycle();
        ObjectUtils.check(!thumb.isRecycled(), "thumb is recycled!");
        if (thumb.isRecycled()) {
          AppLog.assertLabeled("thumb is recycled!");
          return null;
        }
        IoUtils.closeSilently(reopenStream(stream, zipFile, zipEntry));
        result = BitmapUtil.rotateBitmap2(thumb, rotation);
    return result;
  }

  /**
   * Rewinds to the mark if it can. If reset throws, for example because the read went past the
   * mark limit or no mark was set, the old stream is closed and a fresh one is opened for the same
   * entry.
   */
  private static InputStream reopenStream(InputStream is, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
    try {
      is.reset();
      return is;
    } catch (IOException e) {
      //mark exceeded so reopen
      IoUtils.closeSilently(is);
      return zipFile.getInputStream(zipEntry);
    }
  }
}
