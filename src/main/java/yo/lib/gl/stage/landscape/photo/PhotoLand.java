/*
 * Loads a photo landscape's textures through a PhotoLoadTask, wraps them in a PhotoSprite inside a
 * content container, and installs that container in the land once the load finishes. The finish
 * handler applies the manifest's rotation, horizon level, vector scale and sky setting to the
 * landscape view, then fades the content in over a sky stub if the land is attached. doAttach,
 * doDetach, the GL context restore listener and disposeContent decide when a load is started,
 * cancelled or redone and when the textures and mask bitmap are released. Parallax quality, focus
 * and radius come from the manifest's ParallaxInfo and can be replaced by the debug setters;
 * doReflectParallax pushes scaled offsets and radius to the sprite. updateLight multiplies the
 * content color by the ambient light, or by white at night, with the fade alpha.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;
import rs.lib.task2.CallbackTask;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.Texture;

import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PhotoLand extends LandPart {
	private static final String LOG_TAG = "PhotoLand";
	/**
	 * Non-null only while a fade-in runs; cleared by onFadeTick when alpha reaches 1, or by
	 * disposeContent.
	 */
	private RsTimer myFadeInTimer;
	/**
	 * Root container of the photo sprite and the node that receives rotation and color transform;
	 * non-null means content is installed.
	 */
	private DisplayObject myContent;
    private Texture myPhotoTexture;
	
	/**
	 * Mask bitmap with 8 bits per pixel, supplied by the photo load task
	 */
	private Bitmap myMaskBitmap8;
	private PhotoSprite myPhotoSprite;
	private Texture myDepthTexture;
	private Texture myParallaxTexture;
	private LandscapeStubOfSky myLandscapeStub;
	private boolean myIsParallaxEnabled;
	
	/**
	 * The load in progress, or null when none is pending; the finish handler clears it before
	 * looking at the result.
	 */
	private PhotoLoadTask myPhotoLoadTask;
	

	/**
	 * A restored GL context needs the textures rebuilt, so content is reloaded now, or the reload
	 * is deferred to doAttach through myGlContextRestorePending when detached.
	 */
	private Listener<Event> onGlContextRestored = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myIsAttached) {
				reloadContent();
			}
			else {
				myGlContextRestorePending = true;
			}
		}

	};

	private Listener<Event> onFadeTick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			float delay = myFadeInTimer.getDelay();
			// With a delay of 16, each tick adds 16/600 ≈ 0.027, so alpha passes 1 on the 38th
			// tick, about 600 ms.
			float normalDelay = delay / 600;
			myContentAlpha += normalDelay;
			// At full opacity the stub below the content is no longer needed, so it is disposed
			// together with the timer and its listener.
			if (myContentAlpha > 1) {
				myContentAlpha = 1;
				myFadeInTimer.stop();
				myFadeInTimer.getTickSignal().remove(this);
				myFadeInTimer = null;
				if (myLandscapeStub != null) {
					myLandscapeStub.dispose();
					myLandscapeStub = null;
				}
			}
			// Runs on every tick so the new alpha reaches the color transform.
			updateLight();
		}
	};
	
	private Listener<Event> onPhotoLoadStart = (Event e)->{

		Task2 t = ((TaskEvent)e).getTypedTarget();
		myLandscape.contentLoadTaskStart(t);
		
	};

	private Task2.OnFinishListener onPhotoLoadFinish = new Task2.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			if (myPhotoLoadTask == null) {
				AppLog.logSevere("myPhotoLoadTask is null, id=" + getLandscape().info.getId());
			}
			// Listeners are detached and the field cleared first, so a failed task simply leaves
			// no content and a later load can be started.
			myPhotoLoadTask.getOnStartSignal().remove(onPhotoLoadStart);
			myPhotoLoadTask.setOnFinishCallback(null);
			PhotoLoadTask t = myPhotoLoadTask;
			myPhotoLoadTask = null;
			
			if (!t.isSuccess()) {
				return;
			}
			if (myIsDisposed) {
				Crashlytics.logException(new IllegalStateException("PhotoLand is already disposed"));
				return;
			}

			// From here the textures and mask belong to this land and are released in
			// disposeContent.
			myPhotoTexture = t.getTexture();

			myMaskBitmap8 = t.getMaskBitmap8();

			myDepthTexture = t.getDepthTexture();
			if (myDepthTexture != null) {
			}
			
			myParallaxTexture = t.getParallaxTexture();
			if (myParallaxTexture != null) {
			}
			
			DepthInfo depthInfo = getLandscapeView().getInfo().getManifest().getDepthInfo();
			
			// The depth and parallax textures passed here may be null.
			PhotoSprite photoSprite = new PhotoSprite(getLandscape().getStage().getRenderer(), stageModel, depthInfo, myPhotoTexture, myDepthTexture, myParallaxTexture);
			myPhotoSprite = photoSprite;
			
			int parallaxQuality = findQuality();
			myPhotoSprite.setParallaxQuality(parallaxQuality);
			
			float focus = findFocus();
			myPhotoSprite.setParallaxFocus(focus);
			
			// myPhotoSprite is already set, so the radius can be computed, but myContent is still
			// null, so the doReflectParallax call inside does nothing yet.
			updateLandscapeParallaxRadius();
			
			DisplayObjectContainer content = new DisplayObjectContainer();
			content.name = "land.content";
			myContent = content;	
			content.addChild(photoSprite);
			
			LandscapeViewInfo viewInfo = getLandscapeView().getInfo();
			LandscapeViewManifest manifest = viewInfo.getManifest();
			
			// apply rotation
			
			int rotation = manifest.getRotation();
			// Values such as 450 or -90 pass this check but reach the default branch and throw.
			// Each quarter turn is paired with a shift built from texture sizes; for a 1000x600
			// texture, 180 gives (1000, 600) and 90 gives (600, 0).
			if (rotation % 90 != 0) throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation);
			switch (rotation) {
			case 0:
			case 360:
				myRotationShift.setX(0);
				myRotationShift.setY(0);
				break;
			case 90:
				myRotationShift.setX(myPhotoTexture.getHeight());
				myRotationShift.setY(0);
				break;
			case 180:
				myRotationShift.setX(myPhotoTexture.getWidth());
				myRotationShift.setY(myPhotoTexture.getHeight());
				break;
			case 270:
				myRotationShift.setX(0);
				myRotationShift.setY(myPhotoTexture.getWidth());
				break;
			default:
				throw new RuntimeException("Unexpected rotation value=" + rotation);
			}
			
			// Degrees to radians; 90 becomes about 1.5708.
			float rotationRadians = (float)(rotation * Math.PI / 180.0);
			myContent.setRotation(rotationRadians);

			// Size uses the unrotated texture width and height.
			PhotoLand.this.setSize(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());

			// vector scale from the load task
			float vectorScale = t.scale;
			
			// sky
			
			int skyHorizonLevelY = (int)(vectorScale * manifest.getHorizonLevel());
			PhotoLand.this.setSkyHorizonLevel(skyHorizonLevelY);
			
			LandscapeView landscapeView = getLandscapeView();
			landscapeView.setVectorScale(vectorScale);
			landscapeView.setWantSky(manifest.wantSky());
			// Marked ready only after scale and sky flag are set.
			landscapeView.setReadyToTransform(true);

			// When detached, the content stays stored and doAttach adds it to the container later.
			if (myIsAttached) {
				PhotoLand.this.getContentContainer().addChild(myContent);
				myLandscape.invalidate();
                getYoStage().invalidate();
				fadeIn();
			}
			
		}
	};
	
	public PhotoLand(String id) {
		super(id);
	}
	
	@Override
	protected Task2 doCreatePreloadTask() {
		
		CompositeTask task = new CompositeTask();
		task.setName("PhotoLand.preloadTask");
		
	
		// The load task reads the manifest, so preloading before it is loaded throws.
		if (!((PhotoLandscape)myLandscape).isManifestLoaded()) {
                throw new IllegalStateException("Manifest is not loaded yet");
		}
		
		myPhotoLoadTask = createPhotoLoadTask();
		task.add(myPhotoLoadTask);

		return new CallbackTask(2000, task);

	}

	@Override
	protected void doDispose() {
		// Removes the listener registered in doStart.
		SceneRenderer renderer = getYoStage().getRenderer();
		if (renderer.lifecycleEvents.has(onGlContextRestored)) {
			renderer.lifecycleEvents.remove(onGlContextRestored);
		}
		
		if (myContent != null) {
			disposeContent();
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
	}

	@Override
	protected void doStart() {
		getYoStage().getRenderer().lifecycleEvents.add(onGlContextRestored);
	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
		if (BuildFlags.loggingEnabled) {
		}
		// Order matters: a pending context restore forces a reload, otherwise existing content is
		// re-added, otherwise a load starts only if none is running.
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadContent();
		}	
		else if (myContent != null) {
			// restore after toggle landscape hidden
			getContentContainer().addChild(myContent);
			updateLight();
		}
		else if (myPhotoLoadTask == null) {
			myPhotoLoadTask = createPhotoLoadTask();
			myPhotoLoadTask.start();
		}
		
	}

	@Override
	protected void doDetach() {
		// With the field cleared, the next doAttach starts a fresh load.
		if (myPhotoLoadTask != null) {
			myPhotoLoadTask.cancel();
			myPhotoLoadTask = null;
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only full or light changes alter the color multiplier.
		if (delta.all || delta.light) {
			updateLight();
		}
	}
	
	@Override
	protected void doReflectParallax() {
		if (myContent != null) {

			LandscapeView view = getLandscapeView();
			
			Point2 radiusVector = getLandscapeView().getLandParallaxRadiusVector();
			
			// Parallax needs both the stage-wide switch and this land's own flag.
			boolean isParallaxEnabled = getYoStage().isParallaxEnabled() && myIsParallaxEnabled;
			if (isParallaxEnabled) {
				float scale = getVectorScale();
				Point2 normalizedDeviceOrientation = view.getLandParallaxVector();
				float parallaxFactor = view.findParallaxFactorAtDistance(myParallaxDistance);
				float parallaxOffsetX = 0;
				float parallaxOffsetY = 0;
				if (normalizedDeviceOrientation != null) {
					// Y is negated; scale 2, orientation (0.5, 0.25) and factor 10 give an offset
					// of (10, -5).
					parallaxOffsetX = scale * normalizedDeviceOrientation.getX() * parallaxFactor;
					parallaxOffsetY = -scale * normalizedDeviceOrientation.getY() * parallaxFactor;
				}
				myPhotoSprite.setParallaxOffset(parallaxOffsetX, parallaxOffsetY);

				float parallaxRadiusX = scale * radiusVector.getX() * parallaxFactor;
				float parallaxRadiusY = scale * radiusVector.getY() * parallaxFactor;
				myPhotoSprite.setParallaxRadius(parallaxRadiusX, parallaxRadiusY);
			}
			else {
				// Zero radius and offset put the photo back at rest.
				myPhotoSprite.setParallaxRadius(0, 0);
				myPhotoSprite.setParallaxOffset(0, 0);
			}
		}
	}

	/**
	 * Disposes installed content and cancels any load before starting a new one, so only one task
	 * holds the finish callback.
	 */
	private void reloadContent() {
		if (myContent != null) {
			disposeContent();
		}
		
		if (myPhotoLoadTask != null) {
			myPhotoLoadTask.cancel();
		}

		myPhotoLoadTask = createPhotoLoadTask();
		myPhotoLoadTask.start();
	}
	
	private void disposeContent() {
		// Callers check myContent first; calling this without content is a state error.
		if (myContent == null) throw new IllegalStateException("myContent is null");
			
		if (myFadeInTimer != null) {
			myFadeInTimer.stop();
			myFadeInTimer.getTickSignal().remove(onFadeTick);
			myFadeInTimer = null;
		}
		
		if (myLandscapeStub != null) {
			detachLandscapeStub();
		}
		
		// Removed from its parent before disposal so the container keeps no disposed child.
		if (myContent.parent != null) {
			myContent.parent.removeChild(myContent);
		}
		myContent.dispose();
		myContent = null;
		
		// dispose the assets
		if (myPhotoTexture != null) {
			myPhotoTexture.dispose();
			myPhotoTexture = null;
		}

		if (myMaskBitmap8 != null) {
			// Frees the Android bitmap's pixel memory; getMaskBitmap8 returns null afterwards.
			myMaskBitmap8.recycle();
			myMaskBitmap8 = null;
		}
		
		if (myDepthTexture != null) {
			myDepthTexture.dispose();
			myDepthTexture = null;
		}
		
		if (myParallaxTexture != null) {
			myParallaxTexture.dispose();
			myParallaxTexture = null;
		}
	}

	private void detachLandscapeStub() {
		if (myLandscapeStub == null) throw new IllegalStateException("myLandscapeStub is null");
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}

	public void fadeIn() {
		// When the renderer can hit, content is shown at full alpha with no timer or stub.
		if (myLandscape.getStage().getRenderer().canHit()) {
			// no fading
			if (myLandscapeStub != null) {
				myLandscapeStub.dispose();
				myLandscapeStub = null;
			}
			myContentAlpha = 1;
			updateLight();
			return;
		}
		myContentAlpha = 0;
		updateLight();
		// Tick delay of 16; onFadeTick turns each tick into alpha.
		myFadeInTimer = new RsTimer(16); // 600ms for fading
		myFadeInTimer.getTickSignal().add(onFadeTick);
		myFadeInTimer.start();

		
		// A sky-colored stub fills the ground area during the fade so the partly transparent photo
		// doesn't reveal the sky.
		myLandscapeStub = new LandscapeStubOfSky(getLandscapeView());
		
		float skyTexHorizonLevel = getSkyHorizonLevel();
		// Horizon level minus one scaled unit; horizon 600 at scale 1.5 puts the stub at 598.5.
		float landscapeStubOrientationOffset = skyTexHorizonLevel - getVectorScale() * 1;
		myLandscapeStub.setY(landscapeStubOrientationOffset);
		
		myLandscapeStub.setWidth(getWidth());
		// Covers from the horizon to the bottom of the land.
		myLandscapeStub.setHeight(getHeight() - getSkyHorizonLevel());
		getContentContainer().addChildAt(myLandscapeStub, 0); // draw this under the content
	}

	/**
	 * Fade alpha, multiplied into the content's color transform by updateLight.
	 */
	private float myContentAlpha = 1;
	private Point2 myRotationShift = new Point2();
	private float[] colorTransform = ColorTransform.instance.identity();
	private PhotoLoadTask createPhotoLoadTask() {
		
		LandscapeInfo info = getLandscape().info;
		
		// create a task that will load textures
		PhotoLandscapeView landscapeView = (PhotoLandscapeView)getLandscapeView();
		PhotoLoadTask task = new PhotoLoadTask(landscapeView);

		// add listeners
		task.getOnStartSignal().add(onPhotoLoadStart);
		task.setOnFinishCallback(onPhotoLoadFinish);
		
		return task;
	}

	private void updateLight() {
		// Nothing to color until content is installed.
		if (myContent == null) return;
		
		// find what color transform to apply
		
		LandscapeViewInfo landscapeViewInfo = getLandscapeView().getInfo();
		boolean isNightTime = landscapeViewInfo.isNight();

		// apply the transform
		
		int ambientLightColor = stageModel.light.getAmbientLightColor();
		int colorMult = ambientLightColor;
		if (isNightTime) {
			// At night the multiplier is white, so only alpha changes the photo.
			colorMult = 0xffffff;
		}
		
		
		colorTransform = myContent.requestColorTransform();
		ColorTransform.setMultiply(colorTransform, colorMult, myContentAlpha);
		myContent.applyColorTransform();
	}
	
	@Override
	public void setScale (float scale){
		super.setScale(scale);
	}
	
	private ParallaxInfo getParallaxInfo() {
		LandscapeView landscapeView = getLandscapeView();
		LandscapeViewInfo info = landscapeView.getInfo();
		LandscapeViewManifest manifest = info.getManifest();
		return manifest.getParallaxInfo();
	}
	
	private int myDebugParallaxQuality = -1;
	/**
	 * -1 means no override; the change reaches the sprite at once if it exists.
	 */
	public void setDebugParallaxQuality(int value) {
		if (myDebugParallaxQuality != value) {
			myDebugParallaxQuality = value;
			updateParallaxQuality();
		}
	}
	
	/**
	 * NaN means no override; as NaN never equals itself, passing NaN again still reruns
	 * updateFocus.
	 */
	private float myDebugParallaxFocus = Float.NaN;
	public void setDebugParallaxFocus(float focus) {
		if (myDebugParallaxFocus != focus) {
			myDebugParallaxFocus = focus;
			updateFocus();
		}
	}

	private void updateParallaxQuality() {
		if (myPhotoSprite != null) {
			int quality = findQuality();
			myPhotoSprite.setParallaxQuality(quality);
		}
	}
	
	private void updateFocus() {
		if (myPhotoSprite != null) {
			float focus = findFocus();
			// A NaN focus is turned into 0 before reaching the sprite.
			if (Float.isNaN(focus)) {
				focus = 0;
			}
			myPhotoSprite.setParallaxFocus(focus);
		}
	}
	
	/**
	 * Manifest quality, replaced by the debug value when set; -1 when neither exists.
	 */
	private int findQuality() {
		ParallaxInfo parallaxInfo = getParallaxInfo();
		int quality = -1;
		if (parallaxInfo != null) {
			quality = parallaxInfo.getQuality();
		}
		if (myDebugParallaxQuality != -1) {
			quality = myDebugParallaxQuality;
		}
		return quality;
	}

	private float findFocus() {
		ParallaxInfo parallaxInfo = getParallaxInfo();			
		float focus = 0;
		if (parallaxInfo != null) {
			focus = parallaxInfo.getFocus();
		}
		if (!Float.isNaN(myDebugParallaxFocus)) {
			focus = myDebugParallaxFocus;
		}
		return focus;
	}

	private Point2 myTempPoint = new Point2();
	/**
	 * Computes into a reused point, stores the radius on the view, then reapplies parallax to the
	 * sprite.
	 */
	private void updateLandscapeParallaxRadius() {
		findLandscapeParallaxRadiusVector(myTempPoint);
		LandscapeView view = getLandscapeView();
		view.setLandParallaxRadiusVector(myTempPoint.getX(), myTempPoint.getY());
		doReflectParallax();
	}
	
	/**
	 * Base is 5% of the unscaled width times a radius factor; a 2000-wide texture at scale 2 gives
	 * width 1000 and base 50, and factor (1, 0.5) gives (50, 25). Without a sprite the result is
	 * left untouched.
	 */
	private void findLandscapeParallaxRadiusVector(Point2 result)
	{
		if (myPhotoSprite != null) {
			
			float vectorScale = getVectorScale();

			float width = myPhotoTexture.getWidth() / vectorScale;

			// radius as a fraction of the unscaled photo width
			float standardRadiusFactor = 0.05f;

			float standardSomethingX = width * standardRadiusFactor;
			// Y also uses the width, so equal factors give a circular radius.
			float standardSomethingY = standardSomethingX; // Y uses the same width-based base
			
			float parallaxRadiusX = 0;
			float parallaxRadiusY = 0;
			
			ParallaxInfo parallaxInfo = getParallaxInfo();
			
			if (parallaxInfo != null) {
				
				Point2 radiusFactor = parallaxInfo.getRadiusFactor();
				
				parallaxRadiusX = standardSomethingX * radiusFactor.getX();
				parallaxRadiusY = standardSomethingY * radiusFactor.getY();
			}
			
			// A debug radius replaces the manifest factor, not the base.
			if (myDebugParallaxRadius != null) {
				parallaxRadiusX = standardSomethingX * myDebugParallaxRadius.getX();
				parallaxRadiusY = standardSomethingY * myDebugParallaxRadius.getY();
			}
			
			result.setX(parallaxRadiusX);
			result.setY(parallaxRadiusY);
				
		}
	}
	
	/**
	 * Reapplies parallax only when the flag actually changes.
	 */
	public void setParallaxEnabled(boolean value) {
		
		if (myIsParallaxEnabled != value) {
			myIsParallaxEnabled = value;
			doReflectParallax();
		}
		
	}
	
	private Point2 myDebugParallaxRadius = null;
	/**
	 * Copies into its own point so later changes to the caller's point have no effect; null clears
	 * the override, and the radius is recomputed either way.
	 */
	public void setDebugParallaxRadius(Point2 p) {
		if (p == null) {
			myDebugParallaxRadius = null;
		}
		else {
			if (myDebugParallaxRadius == null) {
				myDebugParallaxRadius = new Point2();
			}
			myDebugParallaxRadius.setX(p.getX());
			myDebugParallaxRadius.setY(p.getY());
		}
		
		updateLandscapeParallaxRadius();
	}
	
	public PhotoSprite getPhotoSprite() {
		return myPhotoSprite;
	}

	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}
	
	public boolean haveParallaxTexture() {
		return myParallaxTexture != null;
	}

	/**
	 * True from install in the finish handler until disposeContent.
	 */
	public boolean isContentInstalled() {
		return myContent != null;
	}
	
	/**
	 * Set when the GL context is restored while detached; consumed by doAttach.
	 */
	private boolean myGlContextRestorePending = false;
}
