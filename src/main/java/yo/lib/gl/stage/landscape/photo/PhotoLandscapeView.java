/*
 * Shows a photo landscape as a view with a classic sky, a photo land and balloons on the land,
 * with sky and land at parallax distance 1000. While attached it follows stage model changes and,
 * when parallax animation is allowed, subscribes to the ticker to turn the parallax offset around
 * a circle. The speed comes from a debug override, else the manifest, else a default. It answers
 * alpha queries at land points from the land's 8-bit mask bitmap. It also builds download tasks
 * for view-prefixed files in the landscape's server folder.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.file.FileLoadTask;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscapeView extends LandscapeView {
    private float myParallaxSpeedRps;
    /**
     * Only deltas flagged animatePhotoLandscapes re-evaluate the animation; other model changes
     * are ignored.
     */
    private Listener<Event> onStageModelChange = (Event e) -> {
        YoStageModelDelta delta = (YoStageModelDelta)((DataEvent) e).data;
        if (delta.animatePhotoLandscapes) {
            updateParallaxAnimation();
        }
    };
    private Listener tick = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            long delta = getYoStage().getModel().ticker.deltaTime;
            // Frame times under 40 ms are raised to 40, so each tick advances at least that far:
            // 40 ms at 0.25 rps gives 0.04 × 360 × 0.25 = 3.6 degrees.
            if (delta < 40) delta = 40;
            float angleDelta = delta / 1000f * 360 * myParallaxSpeedRps;
            // The angle keeps growing without wrapping; cos and sin give the same result for any
            // multiple of 360.
            myParallaxRotationAngle += angleDelta;
            float cosTheta = (float) Math.cos(myParallaxRotationAngle * Math.PI / 180);
            float sinTheta = (float) Math.sin(myParallaxRotationAngle * Math.PI / 180);
            // The rotation is passed as the unit vector (cos, sin); (0, 0) is used once animation
            // stops.
            setParallaxRotation(cosTheta, sinTheta);
        }
    };
    private float myParallaxRotationAngle = 0;
    private boolean myIsDebugParallaxAnimation = false;
    /**
     * NaN means no override.
     */
    private float myDebugParallaxSpeedRps = Float.NaN; // if set used instead of ParallaxInfo.SPEED_RPS

    public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, info);


        setLandParallaxRadiusVector(0, 0);
        setReadyToTransform(false);
        setOwnParallaxAnimation(true);
        setParallaxFocalLength(1);
        setParallaxDistanceToLand(1000);

        ClassicSkyPart sky = new ClassicSkyPart("sky");
        sky.setParallaxDistance(1000);
        addSkyPart(sky);

        PhotoLand photoLand = new PhotoLand("land");
        photoLand.setParallaxDistance(1000);
        addLandPart(photoLand);

        BalloonsPart balloons = new BalloonsPart("balloons", "#first");
        // Balloon depths 300 to 800 lie inside the 1000 parallax distance of the land they are
        // added to.
        balloons.zRange = new FloatRange(300, 800);
        photoLand.add(balloons);
    }

    @Override
    protected void doAttach() {
        getYoStage().getModel().onChange.add(onStageModelChange);
        // Evaluated on attach so the current model state applies without waiting for a change
        // event.
        updateParallaxAnimation();
    }

    @Override
    protected void doDetach() {
        YoStage stage = getYoStage();
        stage.getModel().onChange.remove(onStageModelChange);
        // The tick listener is present only if animation was enabled, hence the check.
        if (stage.getModel().ticker.tickEvent.has(tick)) {
            stage.getModel().ticker.tickEvent.remove(tick);
        }
    }

    @Override
    protected float doGetLandPointAlpha(float x, float y) {
        PhotoLand land = (PhotoLand) getLand();
        PhotoSprite sprite = land.getPhotoSprite();
        Bitmap bitmap = land.getMaskBitmap8();
        float result;
        // With no mask or no sprite the point reports alpha 0.
        if (bitmap == null) {
            result = 0;
        }
        else if (sprite == null) {
            result = 0;
        }
        else {
            myTempPoint.setXY(x, y);
            // The shared temp point is converted in place to sprite-local coordinates and
            // truncated to a pixel.
            sprite.globalToLocal(myTempPoint, myTempPoint);
            int ix = (int)(myTempPoint.getX());
            int iy = (int)(myTempPoint.getY());
            // Outside the bitmap color stays -1, all bits set, so alpha is 255 and the result is
            // 0; inside, mask alpha 0 gives 1.0, 255 gives 0 and 128 gives about 0.498.
            int color = -1;
            if ((iy >= 0) && (iy < bitmap.getHeight()) && (ix >= 0) && (ix < bitmap.getWidth())) {
                color = bitmap.getPixel(ix, iy);
            }
            int alpha = ((color >> 24) & 0xFF);
            result = 1.0f - (float)alpha / 255;
        }

        return result;
    }

    public PhotoLand getPhotoLand() {
        return (PhotoLand) getLand();
    }

    private void updateParallaxAnimation() {
        YoStage stage = getYoStage();
        ParallaxInfo parallaxInfo = getLandscape().info.getManifest().getDefaultView().getParallaxInfo();
        YoStageModel model = stage.getModel();

        // All four conditions must hold; without manifest parallax info, only debug mode with a
        // loaded parallax texture enables it.
        boolean isEnabled = isOwnParallaxAnimation()
                && model.toAnimatePhotoLanscapes()
                && stage.isParallaxEnabled()
                && ((parallaxInfo != null) || (myIsDebugParallaxAnimation && getPhotoLand().haveParallaxTexture()));

        EventDispatcher<Event> ticker = stage.getModel().ticker.tickEvent;
        getPhotoLand().setParallaxEnabled(isEnabled);
        if (isEnabled) {
            // Priority is debug override, then manifest speed, then the default
            // ParallaxInfo.SPEED_RPS.
            myParallaxSpeedRps = ParallaxInfo.SPEED_RPS;
            if (parallaxInfo != null)
                myParallaxSpeedRps = parallaxInfo.getSpeedRps();

            if (!Float.isNaN(myDebugParallaxSpeedRps)) {
                myParallaxSpeedRps = myDebugParallaxSpeedRps;
            }

            // The has check keeps the tick listener subscribed just once across repeated updates.
            if (!ticker.has(tick)) {
                ticker.add(tick);
            }
        }
        else if (ticker.has(tick)) {
            ticker.remove(tick);
            // The rotation is reset only when ticking was active, leaving the view at rest.
            setParallaxRotation(0, 0);
        }
    }

    public void setDebugParallaxAnimation(boolean b) {
        // Re-evaluates only on a real change; since NaN never equals NaN, setting the speed to NaN
        // always re-evaluates.
        if (myIsDebugParallaxAnimation != b) {
            myIsDebugParallaxAnimation = b;
            updateParallaxAnimation();
        }
    }

    public void setDebugParallaxSpeed(float speedRps) {
        if (myDebugParallaxSpeedRps != speedRps) {
            myDebugParallaxSpeedRps = speedRps;
            updateParallaxAnimation();
        }
    }

    public FileLoadTask createFileDownloadTask(String fileName) {
        String viewId = getInfo().getId();
        // View "v2" and "photo.jpg" give "v2_photo.jpg", the same prefix PhotoLoadTask uses when
        // it reads the file.
        if (viewId != null) {
            fileName = viewId + "_" + fileName;
        }
        PhotoLandscape landscape = (PhotoLandscape) getLandscape();
        FileLoadTask task;
        // A missing landscape is reported to Crashlytics with the parent, and null is returned
        // instead of a task.
        if (landscape == null) {
            Crashlytics.setString("parent", "" + myParent);
            Crashlytics.logException(new IllegalStateException("landscape is null"));
            task = null;
        }
        else {
            if (landscape.isDisposed()) {
                // A disposed landscape is only logged; the task is still built from its info.
                AppLog.logSevere("landscape is already disposed");
            }

            String landscapeId = landscape.info.getId();
            // The URL and target folder both use the short id, the second path segment of the
            // landscape id.
            String url = LandscapeServer.resolvePhotoFileUrl(PhotoLandscape.parseShortId(landscapeId), fileName);
            File dir = LandscapeServer.resolveFile("landscape/" + PhotoLandscape.parseShortId(landscapeId));
            task = new FileLoadTask(url, dir);
        }
        return task;
    }
}
