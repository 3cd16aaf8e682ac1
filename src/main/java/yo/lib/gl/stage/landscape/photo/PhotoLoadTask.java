/*
 * Loads the textures for one photo landscape view as a composite task. For ids beginning with
 * http, start first adds a main-thread step that downloads the mask, photo and the optional depth
 * and parallax maps. It then adds parallel loads for the photo texture, which also produces an
 * 8-bit mask bitmap, and for depth and parallax textures when the manifest describes them. On
 * success it keeps the textures and derives scale from the photo's sample size, dropping only a
 * parallax texture whose load failed. On error or cancel it disposes every texture and recycles
 * the mask bitmap; the getters expose the results.
 */
package yo.lib.gl.stage.landscape.photo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task.WrapperTask;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;

public class PhotoLoadTask extends CompositeTask {
    private PhotoTextureLoadTask myPhotoTextureLoadTask;
    /**
     * Set to 1 / sampleSize on success; otherwise it stays 1.
     */
    public float scale = 1;
    private Texture myTexture;
    private Texture myDepthTexture;
    private Texture myParallaxTexture;
    /**
     * Taken from the photo load only on success, so error paths never expose a bitmap.
     */
    private Bitmap myMaskBitmap8;
    private PhotoLandscapeView myLandscapeView;
    private TextureNode myParallaxTextureLoadTask;

    public PhotoLoadTask(PhotoLandscapeView view) {
        myLandscapeView = view;
        LandscapeViewInfo info = view.getInfo();
        // Missing info is reported and no name is set; doStart still reads the view info.
        if (info == null) Crashlytics.logException(new IllegalStateException("info missing"));
        else setName("PhotoLoadTask(), landscape.id=" + info.getLandscapeInfo().getId());
    }

    @Override
    protected void doStart() {

        LandscapeInfo landscapeInfo = myLandscapeView.getInfo().getLandscapeInfo();
        // Content URIs may lack a local path; any other landscape without one stops the start with
        // the info and log buffer in the message.
        if ((!landscapeInfo.isContentUri()) && (landscapeInfo.getLocalPath() == null)){
            throw new RuntimeException("myLandscapeInfo.localPath missing, url=" + landscapeInfo.getId() + ", myLandscapeInfo...\n" + landscapeInfo + ", log...\n" + AppLog.logBuffer);
        }

        String id = landscapeInfo.getId();

        if (id == null) throw new RuntimeException("url is null");

        LandscapeViewInfo info = myLandscapeView.getInfo();

        LandscapeViewManifest vManifest = info.getManifest();
        DepthInfo depthInfo = vManifest.getDepthInfo();
        ParallaxInfo parallaxInfo = vManifest.getParallaxInfo();

        // Only remote ids get the download step; other landscapes load from files already on disk.
        if (id.startsWith("http") || id.startsWith("https")) {
            // Built on the main thread when the wrapper runs; if this task was cancelled by then,
            // no download task is created.
            Task2 task = new WrapperTask(Engine.getInstance().mainThreadController, () -> {
                if (isCancelled()){
                    return null;
                }
                CompositeTask task2 = new CompositeTask();

                task2.add(myLandscapeView.createFileDownloadTask("mask.png"));
                task2.add(myLandscapeView.createFileDownloadTask("photo.jpg"));



                if (depthInfo != null) {
                    task2.add(myLandscapeView.createFileDownloadTask("depth_map.jpg"));
                }
                if (parallaxInfo != null) {
                    // Added with the flag set to true, as the parallax texture load is below,
                    // unlike the mask, photo and depth downloads.
                    task2.add(myLandscapeView.createFileDownloadTask("parallax_map.jpg"), true);
                }
                return task2;
            });
            task.setName("PhotoLoadTask.filesDownloadTask");
            add(task, false, Task2.Companion.parallel());
        }

        YoStage stage = myLandscapeView.getYoStage();

        myTexture = stage.getRenderer().getDefaultTexture();
        myTexture.setName("photo, landscape.name=" + landscapeInfo.getManifest().getName());
        PhotoTextureLoadTask.Builder builder = new PhotoTextureLoadTask.Builder(myTexture, info);

        builder.cleanAlphaForFirstPixelRow = true;
        myTexture.setLoadTaskBuilder(builder);
        myPhotoTextureLoadTask = (PhotoTextureLoadTask)builder.create();
        // Requesting the mask lets getMaskBitmap8 feed the view's alpha queries after success.
        myPhotoTextureLoadTask.createMaskBitmap8 = true;
        add(myPhotoTextureLoadTask, false, Task2.Companion.parallel());

        if (depthInfo != null) {
            String viewId = info.getId();
            String depthFileName;
            // The name follows the view-id prefix used by createFileDownloadTask, so view "v1"
            // reads "v1_depth_map.jpg", the file the download writes.
            if (viewId != null) {
                depthFileName = viewId + "_" + "depth_map.jpg";
            }
            else {
                depthFileName = "depth_map.jpg";
            }

            myDepthTexture = stage.getRenderer().getDefaultTexture();
            // GL_LUMINANCE
            myDepthTexture.setPixelFormat(6409);
            myDepthTexture.setName("depth, landscape.name=" + landscapeInfo.getManifest().getName());
            // Depth and parallax maps share the DepthTextureLoadTask builder and differ only in
            // texture and file name.
            DepthTextureLoadTask.Builder depthBuilder = new DepthTextureLoadTask.Builder(myDepthTexture, landscapeInfo, depthFileName);
            myDepthTexture.setLoadTaskBuilder(depthBuilder);
            add(myDepthTexture.getLoadTaskBuilder().create(), false, Task2.Companion.parallel());

        }

        if (parallaxInfo != null) {
            String viewId = info.getId();
            String parallaxFileName;
            if (viewId != null) {
                parallaxFileName = viewId + "_" + "parallax_map.jpg";
            }
            else {
                parallaxFileName = "parallax_map.jpg";
            }

            myParallaxTexture = stage.getRenderer().getDefaultTexture();
            // GL_LUMINANCE
            myParallaxTexture.setPixelFormat(6409);
            myParallaxTexture.setName("parallax, landscape.name=" + landscapeInfo.getManifest().getName());
            DepthTextureLoadTask.Builder parallaxBuilder = new DepthTextureLoadTask.Builder(myParallaxTexture, landscapeInfo, parallaxFileName);
            myParallaxTexture.setLoadTaskBuilder(parallaxBuilder);
            // Kept so doFinish can tell whether the parallax load failed on its own.
            myParallaxTextureLoadTask = myParallaxTexture.getLoadTaskBuilder().create();
            add(myParallaxTextureLoadTask, true, Task2.Companion.parallel());
        }


    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void doFinish(TaskEvent event) {
        super.doFinish(event);

        boolean isOk = !isCancelled() && getError() == null;
        if (isOk) {
            // The whole task can succeed while the parallax load has an error; then only the
            // parallax texture is disposed, and the view runs without it.
            if ((myParallaxTextureLoadTask != null) && (myParallaxTextureLoadTask.getError() != null)){
                // parallax failed
                myParallaxTexture.dispose();
                myParallaxTexture = null;
            }
            int sampleSize = myTexture.getSampleSize();
            // A sample size of 2 gives scale 0.5, and 4 gives 0.25.
            scale = 1.0f / sampleSize;
            myMaskBitmap8 = myPhotoTextureLoadTask.getMaskBitmap8();
            // The mask now belongs to this task through myMaskBitmap8, and the loader reference is
            // dropped.
            myPhotoTextureLoadTask = null;
            return;
        }

        // error or cancelled
        if (myTexture != null) {
            // On error or cancel no texture is kept, so each is disposed and its getter returns
            // null.
            myTexture.dispose();
            myTexture = null;
        }

        if (myDepthTexture != null) {
            myDepthTexture.dispose();
            myDepthTexture = null;
        }

        if (myParallaxTexture != null) {
            myParallaxTexture.dispose();
            myParallaxTexture = null;
        }

        // Reaching here without the photo load is unexpected; it is logged as a labeled assertion.
        if (myPhotoTextureLoadTask == null){
            AppLog.assertLabeled("myPhotoTextureLoadTask is null, log...\n" + AppLog.logBuffer);
            return;
        }

        if (myPhotoTextureLoadTask.isRunning()) {
            // A photo load still running is cancelled, and its mask is left alone rather than
            // recycled while it may still be in use.
            myPhotoTextureLoadTask.cancel();
            return;
        }

        Bitmap maskBitmap8 = myPhotoTextureLoadTask.getMaskBitmap8();
        if (maskBitmap8 != null) {
            // The mask is recycled because it will never be handed to the view.
            maskBitmap8.recycle();
        }
        myPhotoTextureLoadTask = null;
    }

    public Texture getTexture() {
        return myTexture;
    }

    public Bitmap getMaskBitmap8() {
        return myMaskBitmap8;
    }

    public Texture getDepthTexture() {
        return myDepthTexture;
    }

    public Texture getParallaxTexture() {
        return myParallaxTexture;
    }
}
