/*
 * Loads a landscape photo and its mask from a content URI zip stream, a zip file or a directory,
 * and builds the pixel buffer for a texture. doStart or doRetry spawn a worker thread that runs
 * loadBitmaps, which picks the source, chooses a sample size and decodes the photo and mask.
 * renderLandscapeBitmap then cuts the mask out of the photo and can soften the outline. The result
 * is posted back to the task's thread controller, and doFinish gives it to the texture. If
 * decoding runs out of memory, the whole decode is repeated with the sample size doubled, up to
 * MAX_SAMPLE_SIZE.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.bitmap.IntPixelBuffer;
import rs.lib.defer.Controller;
import rs.lib.task.TaskEvent;
import rs.lib.android.util.DeviceInfo;
import rs.lib.gl.TextureUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;
import rs.lib.util.ScreenUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class PhotoTextureLoadTask extends TextureNode {
	private LandscapeViewInfo myLandscapeViewInfo;
	private boolean myIsContentUrl;
	private File myLandscapeDir;
	private ZipFile myZipFile;
	/**
	 * Passed to TextureUtil.createPixelBuffer with the rendered bitmap; Builder sets it to 0 for
	 * the night view.
	 */
	public int transparentPixelColor = 0xffffff;
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	private IntPixelBuffer myPixelBuffer;
	/**
	 * Chosen in loadBitmaps, doubled after each out-of-memory attempt, and stored on the texture
	 * in doFinish so the texture knows how far the photo was subsampled.
	 */
	private int mySampleSize;
	static private final int BLUR_FACTOR = 2;
	/**
	 * Upper bound of the retry loop; with a start of 2 the attempts use 2, 4, 8 and 16, then the
	 * task fails.
	 */
	public static final int MAX_SAMPLE_SIZE = 16;
	/**
	 * When set, renderLandscapeBitmap keeps an alpha-only copy of the mask before recycling it,
	 * readable through getMaskBitmap8.
	 */
	public boolean createMaskBitmap8 = false; 
	private Bitmap myMaskBitmap8;
	private boolean myCleanAlphaForFirstPixelRow = false;

	public PhotoTextureLoadTask(Texture texture, LandscapeViewInfo lvi) {
		super(texture);
		myLandscapeViewInfo = lvi;
		setName("PhotoTextureLoadTask, url=" + lvi.getLandscapeInfo().getId());
		texture.setName(getName());
		setUserCanRetryAfterError(true);
	}

	@Override
	protected void doStart() {
		// The render context is flushed before loading starts; without a renderer or context the
		// task ends at once with an error.
		SceneRenderer pixiRenderer = myBaseTexture.getTextureManager().getRenderer();
		if (pixiRenderer == null) {
			Crashlytics.logException(new IllegalStateException("PixiRenderer is null"));
			errorFinish(new TaskError("error", "disposing"));
			return;
		}
		Controller rendererController = pixiRenderer.getRenderContext();
		if (rendererController == null) {
			errorFinish(new TaskError("error", "disposing"));
			return;
		}
		rendererController.flush();

		load();
	}

	@Override
	protected void doRetry(boolean isFullRetry) {
		load();
	}

	/**
	 * Decoding runs off the caller's thread; the zip file opened by loadBitmaps is closed here on
	 * every exit path, so it never outlives one attempt.
	 */
	private void load() {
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
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// Only a successful, uncancelled run hands the buffer to the texture; the field is then
		// cleared so it is not released twice. Any other outcome releases the buffer here.
		if (!isCancelled() && (getError() == null)) {
			myBaseTexture.setPixelBufferAndResetPath(myPixelBuffer);
			myPixelBuffer = null;
			myBaseTexture.setSampleSize(mySampleSize);
		} else if (myPixelBuffer != null) {
			myPixelBuffer.release(getName());
			myPixelBuffer = null;
		}
	}

	private void loadBitmaps() {
		InputStream pictureStream = null;
		LandscapeInfo li = myLandscapeViewInfo.getLandscapeInfo();
		try {
			// The source decides how openInputStream reads entries: content URIs are scanned as
			// zip streams, a regular file is opened as a ZipFile, and anything else is treated as
			// an unpacked directory.
			if (LandscapeInfo.isContentUrl(li.getId())) {
				myIsContentUrl = true;
			} else {
				String path = li.getLocalPath();
				File file = new File(path);
				if(file.isFile()){
					if (!file.exists()){
						onBitmapsThreadError(new TaskError("error", "file NOT found " + path));
						return;
					}
					myZipFile = new ZipFile(file.getAbsolutePath());
				}
				else{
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
		int w, h;
		mySampleSize = 1;
		try {
			pictureStream = openInputStream("photo.jpg");
			if (pictureStream == null) {
				onBitmapsThreadError(new TaskError("error", "Can't open photo.jpg"));
				return;
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// Reads only the image bounds, so the full photo is not decoded just to size it.
			BitmapFactory.decodeStream(pictureStream, null, opt);
			IoUtils.closeSilently(pictureStream);
			w = opt.outWidth;
			h = opt.outHeight;
			int displayWidth = DisplayConfig.getWidth();
			int displayHeight = DisplayConfig.getHeight();
			// The sample size comes from the photo width over the larger display side. For
			// example, a 4000 px photo on a 1920x1080 display gives floor(4000/1920) = 2, which is
			// then passed through ObjectUtils.toPowerOfTwo.
			mySampleSize = (int) Math.floor(((float) w) / Math.max(displayWidth, displayHeight));
			mySampleSize = ObjectUtils.toPowerOfTwo(mySampleSize);
		} catch (IOException e) {
			IoUtils.closeSilently(pictureStream);
			onBitmapsThreadError(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
			return;
		}

		// Each pass decodes the photo and mask, renders them and builds the pixel buffer. An
		// OutOfMemoryError only falls through to the doubling below, while an IOException ends the
		// task.
		while (mySampleSize <= MAX_SAMPLE_SIZE) {
			try {
				myPictureBitmap = readPhoto();
				ObjectUtils.assertNotNull(myPictureBitmap, "Can't load bitmap");
				if (null == myPictureBitmap) {
					String msg = "Can't load bitmap";
					AppLog.assertLabeled(msg);
					onBitmapsThreadError(new TaskError("error","Can't load landscape"));
					return;
				}
			
				 if (myMaskBitmap != null) {
					 myMaskBitmap.recycle();
				 }
				 // The mask is read with rotation 0, and readMask sizes it against the already
				 // decoded and rotated photo.
				 myMaskBitmap = readMask(myPictureBitmap, 0);
				 if(myPictureBitmap == null){
					 throw new RuntimeException("myPictureBitmap is null");
				 }
				
				Bitmap landscapeBitmap = renderLandscapeBitmap();
				if (landscapeBitmap == null) throw new RuntimeException("landscapeBitmap is null, landscape.url=" + li.getId());
				myPixelBuffer = TextureUtil.createPixelBuffer(landscapeBitmap, getName(), transparentPixelColor);
				landscapeBitmap.recycle();
				// The finally block below still recycles the photo and mask bitmaps before the
				// loop exits.
				break;
			} catch (IOException e) {
				onBitmapsThreadError(new TaskError("error", LocaleManager.translate("Error"), e.getMessage()));
				return;
			} catch (OutOfMemoryError e) {
				// retried below with a larger sample size
			} finally {
				recycleBitmaps();
			}
			mySampleSize *= 2;
		}
		if (mySampleSize > MAX_SAMPLE_SIZE) {
			onBitmapsThreadError(new TaskError("error",LocaleManager.translate("Landscape load error")));
			return;
		}
		// The first row's pixels are zeroed (fully transparent).
		if(myCleanAlphaForFirstPixelRow){
			// Uses the buffer's backing int array directly, so it needs an array-backed IntBuffer;
			// the first getWidth() entries are the top row.
			int[] bb =((IntBuffer)myPixelBuffer.getBuffer()).array();
			int px = myPixelBuffer.getWidth();
			for(int i = 0; i < px; i++){
				bb[i] = 0;
			}
		}
		onBitmapsThreadSuccess();
	}

	private void onBitmapsThreadError(final TaskError error) {
		// Errors are always reported on the task's thread controller rather than on the worker
		// thread.
		getThreadController().post(() -> {
			AppLog.lastLogMillis--;
			errorFinish(error);
		});
	}

	private void onBitmapsThreadSuccess() {
		if (!getThreadController().isDisposed()) {
			getThreadController().post(() -> {
				AppLog.lastLogMillis--;
				// If the task already finished while the worker ran, for example through
				// cancellation, the decoded resources are freed here instead of being handed to
				// the texture.
				if (isFinished()) {
					recycleBitmaps();
					if (myPixelBuffer != null) {
						myPixelBuffer.release(getName());
						myPixelBuffer = null;
					}
					return;
				}
				finish();
			});
		}
	}
	
	/**
	 * Also called after every loop pass, so a failed attempt does not keep its bitmaps while the
	 * next, smaller one is decoded.
	 */
	private void recycleBitmaps(){
		if (myPictureBitmap != null){
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}
		if (myMaskBitmap != null){			
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
	}

	/**
	 * Returns null when the entry is missing. For a content URI the returned ZipInputStream is
	 * positioned at the start of the matching entry, so reading it yields only that entry's bytes.
	 */
	private InputStream openInputStream(String photoFileName) throws IOException {
		InputStream pictureStream = null;
		Context context = Engine.getInstance().getContext();
		if(myIsContentUrl){
			// the content url points to a zip archive, scan it for the requested entry
			String sfUrl = myLandscapeViewInfo.getLandscapeInfo().getId();
			InputStream ris = context.getContentResolver().openInputStream(Uri.parse(sfUrl));
			pictureStream = new ZipInputStream(ris);
			while (true) {
				ZipEntry ze = ((ZipInputStream)pictureStream).getNextEntry();
				if (ze == null) {
					break;
				}
				if (ze.getName().equals(photoFileName)) {
					return pictureStream;
				}
			}
			((ZipInputStream)pictureStream).close();
			return null;
		}
		if(myZipFile != null){
			ZipEntry ze = myZipFile.getEntry(photoFileName);
			if (ze == null) {
				return null;
			}
			pictureStream = myZipFile.getInputStream(ze);
		}
		else{
			File file = new File(myLandscapeDir, photoFileName);
			if (!file.exists()) {
				return null;
			}
			pictureStream = new FileInputStream(file);
		}
		return pictureStream;
	}

	/**
	 * Without a mask the photo bitmap itself is returned. With a mask, the photo field is cleared
	 * and ownership passes to the returned bitmap.
	 */
	private Bitmap renderLandscapeBitmap() {
		LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();
		Bitmap ret = null;
		
		String landscapeLocalPath = landscapeInfo.getLocalPath();
		int width = myPictureBitmap.getWidth();
		int height = myPictureBitmap.getHeight();
		boolean isBroken = width <= 0 || height <= 0;
		if(isBroken){
			throw new RuntimeException("Unexpected bitmap dimensions, width=" + width + ", height=" + height + ", landscapeLocalPath=" + landscapeLocalPath);
		}

		boolean useMask = myMaskBitmap != null;

		if (useMask) {
			myPictureBitmap.setHasAlpha(true);
			Canvas canvas = new Canvas();
			canvas.setBitmap(myPictureBitmap);
			Paint alphaMask = new Paint();
			// DST_OUT removes the photo's alpha wherever the mask is opaque, so masked areas
			// become transparent.
			alphaMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(myMaskBitmap, 0, 0, alphaMask);
			// The alpha copy has to be taken here, before the mask is recycled two lines below.
			if(createMaskBitmap8){
				myMaskBitmap8 = myMaskBitmap.extractAlpha();
			}
			myMaskBitmap.recycle();
			myMaskBitmap = null;
			
			// Scaling down by BLUR_FACTOR and back up blurs the outline; a 1000x600 photo goes to
			// 500x300 and back to 1000x600.
			if (myLandscapeViewInfo.getManifest().isOutlineBlurRequired()) {
				// downscale and upscale to soften the outline
				Bitmap blur1 = null, blur2;
				try {
					blur1 = Bitmap.createScaledBitmap(myPictureBitmap, myPictureBitmap.getWidth() / BLUR_FACTOR,
							myPictureBitmap.getHeight() / BLUR_FACTOR, true);
					if(blur1 == null){
						Crashlytics.setString("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
						// A null scaled bitmap is turned into an OutOfMemoryError so loadBitmaps
						// retries with a larger sample size.
						throw new OutOfMemoryError("blur1 is null");
					}
					blur2 = Bitmap.createScaledBitmap(blur1, myPictureBitmap.getWidth(), myPictureBitmap.getHeight(),
							true);
					if(blur2 == null){
						Crashlytics.setString("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
						throw new OutOfMemoryError("blur2 is null");
					}
				} catch (OutOfMemoryError e) {
					if(blur1 != null){
						blur1.recycle();
					}
					throw e;
				}
				blur1.recycle();
				Canvas canvas1 = new Canvas();
				Paint alphaMask1 = new Paint();
				canvas1.setBitmap(blur2);
				// SRC_ATOP draws the sharp photo only where the blurred copy has alpha and keeps
				// the blurred copy's alpha, so the colours stay sharp while the edge is soft.
				alphaMask1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				canvas1.drawBitmap(myPictureBitmap, 0, 0, alphaMask1);
				myPictureBitmap.recycle();
				myPictureBitmap = null;
				ret = blur2;
			} else {
				ret = myPictureBitmap;
				myPictureBitmap = null;
			}
		} else {
			ret = myPictureBitmap;
		}
		return ret;
	}

	/**
	 * Streams that cannot return to their mark are closed and opened again from the start through
	 * openInputStream.
	 */
	private InputStream resetStream(InputStream source, String photoFileName) throws IOException{
		try{
			source.reset();
		}
		catch(IOException ioe){
			IoUtils.closeSilently(source);
			source = openInputStream(photoFileName);
		}
		return source;
	}

	/**
	 * The file name gets the view id as a prefix when there is one. The EXIF rotation is read
	 * first, the stream is rewound, and the decoded bitmap is rotated by that angle. inMutable is
	 * needed because renderLandscapeBitmap draws into this bitmap.
	 */
	private Bitmap readPhoto() throws IOException {
		InputStream maskStream = null;
		Bitmap bitmap = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = mySampleSize;
		o.inMutable = true;
		String landscapeId = myLandscapeViewInfo.getId();
		String fileName = landscapeId == null? "photo.jpg" : landscapeId + "_photo.jpg";
		try {
			maskStream = openInputStream(fileName);
			if (maskStream == null) {
				throw new IOException("Error opening stream for " + fileName);
			}
 			if (!maskStream.markSupported()) {
 				maskStream = new BufferedInputStream(maskStream);
 			}

			int rotation = ExifUtils.getRotation(maskStream);
			maskStream = resetStream(maskStream, fileName);
			bitmap = BitmapFactory.decodeStream(maskStream, null, o);
			if (bitmap == null) {
				// An undecodable file is deleted so a later retry does not read the same broken
				// data.
				removeBrokenFile(fileName);
				throw new IOException("Can't load photo");
			}
			bitmap = BitmapUtil.rotateBitmap2(bitmap, rotation);
		} catch (OutOfMemoryError e) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			throw e;
		} finally {
			IoUtils.closeSilently(maskStream);

		}
		return bitmap;

	}

	public Bitmap readMask(Bitmap picture, int rotation) throws IOException {
		InputStream maskStream = null;
		Bitmap bitmap = null;
		String landscapeId = myLandscapeViewInfo.getId();
		String fileName = landscapeId == null? "mask.png" : landscapeId + "_mask.png";
		try {
			maskStream = openInputStream(fileName);
			if (maskStream == null) {
				throw new IOException("Error opening stream for " + fileName);
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			if (!maskStream.markSupported()) {
				maskStream = new BufferedInputStream(maskStream);
			}
			// Marks the whole readable length so that, where the mark holds, the bounds pass can
			// be undone by reset.
			maskStream.mark(maskStream.available());
			BitmapFactory.decodeStream(maskStream, null, o);
			int maskWidth = o.outWidth;
			int maskHeight = o.outHeight;
			maskStream = resetStream(maskStream, fileName);
			o = new BitmapFactory.Options();

			// scale mask
			float scale;
			// A mask smaller than the photo in either dimension is decoded at full size and scaled
			// up later. Otherwise it is subsampled: a 4000 px mask for a 1000 px photo gives 4,
			// and a 3000 px mask gives round(3.0) = 3, which floors to 2.
			boolean scaleRequired = maskHeight < picture.getHeight() || maskWidth < picture.getWidth();
			if (scaleRequired) {
				o.inSampleSize = 1;
			} else {
				o.inSampleSize = toNearestPower2(Math.round(((float) maskWidth) / picture.getWidth()), false);
			}
			maskStream = resetStream(maskStream, fileName);
			bitmap = BitmapFactory.decodeStream(maskStream, null, o);

			if (bitmap == null) {
				removeBrokenFile(fileName);
				LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo(); 
				String message = "BitmapFactory.decodeStream() produced null, inputStream=" + maskStream + ", opt=" + o +
						", landscape.url=" + landscapeInfo.getId();
				AppLog.logAnalyticsAssert("mask_decode_error","url="+landscapeInfo.getId());
				// Decode failure is reported directly and null is returned, so the caller
				// continues without a mask.
				onBitmapsThreadError(new TaskError("error", LocaleManager.translate("Landscape load error"), message));
				return null;
			}

			// For example, a 500 px wide mask against a 1000 px photo gives a scale of 2.0.
			scale = scaleRequired ? ((float) picture.getWidth()) / maskWidth : 1;

			if (rotation != 0 || scale > 1) {
				try {
					Matrix matrix = new Matrix();
					matrix.setRotate(rotation);
					matrix.setScale(scale, scale);
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
							matrix, false);
					bitmap.recycle();
					bitmap = rotatedBitmap;
				} catch (NullPointerException npe) {
					double memoryAvailable = DeviceInfo.getAvailableMemoryMb();
					int[] display = ScreenUtils.getScreenSize(Engine.getInstance().getContext());
					StringBuilder message = new StringBuilder()
							.append("available memory: ").append(memoryAvailable).append(";")
							.append("display: ").append("w=").append(display[0]).append("h=").append(display[1]).append(";")
							.append(String.format("mySampleSize: %d", mySampleSize)).append(";")
							.append(String.format("photo: w=%d, h=%d", picture.getWidth(), picture.getHeight())).append(";")
							.append(String.format("mask: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight())).append(";")
							.append(String.format("orientation: %d", rotation)).append(";")
							;
					AppLog.logAnalyticsAssert("NPE in readMask 2", message.toString());
					// The NullPointerException is logged with memory and size details and rethrown
					// as OutOfMemoryError, so the outer loop retries with a larger sample size.
					throw new OutOfMemoryError("NPE in read mask");
				}
			}

		} catch (OutOfMemoryError e) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			throw e;
		} finally {
			IoUtils.closeSilently(maskStream);
		}
		return bitmap;
	}

	/**
	 * Deletes only when no zip file is open; entries inside a zip archive are left alone.
	 */
	private void removeBrokenFile(String fileName){
		if(myZipFile == null){
			File file = new File(myLandscapeDir, fileName);
			if(file.exists()){
				file.delete();
			}
		}
	}

	/**
	 * Rounds to a power of two through log2. For value 3, log2 is about 1.58, so down gives 2 and
	 * up gives 4. Zero or negative input gives 1.
	 */
	public static int toNearestPower2(int value, boolean up) {
		if (value <= 0) return 1;
		double logVal = Math.log(value) / Math.log(2);
		int roundLog = (int) (up ? Math.ceil(logVal) : Math.floor(logVal));
		return (int) Math.pow(2, roundLog);
	}

	public void setCleanAlphaForFirstPixelRow(boolean b){
		myCleanAlphaForFirstPixelRow = b;
	}

	public Bitmap getMaskBitmap8(){
		return myMaskBitmap8;
	}

	/**
	 * Creates tasks with the same texture and view info; cleanAlphaForFirstPixelRow is copied into
	 * each task that create() returns.
	 */
	static public class Builder extends TextureNode.Builder{

		private final Texture myTexture;
		private final LandscapeViewInfo myLandscapeViewInfo;
		
		public boolean cleanAlphaForFirstPixelRow = false;

		public Builder(Texture texture, LandscapeViewInfo landscapeViewInfo){
			myTexture = texture;
			myLandscapeViewInfo = landscapeViewInfo;
		}

		@Override
		public TextureNode create() {
			PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeViewInfo);
			if (LandscapeViewInfo.ID_NIGHT.equals(myLandscapeViewInfo.getId())) {
				task.transparentPixelColor = 0;
			}
			task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
			return task;
		}
	};

}
