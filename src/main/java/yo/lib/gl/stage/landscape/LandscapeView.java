/*
 * Positions a landscape's land and sky inside the viewport and shifts its parts for parallax. A
 * default scale-and-pan transform is computed from the viewport, the land size and the orientation
 * manifest. The first zoom, pan or x-pan request copies it into a separate user transform, which
 * `getTransform` then prefers. Each change is clamped by `fitPan` and applied to the land by
 * `doReflectTransform`, which also re-lays the sky when it is wanted. Transform animations blend
 * two stored endpoints on each stage tick and listen to the ticker only while they run.
 */
package yo.lib.gl.stage.landscape;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Root part of a landscape: it holds the land and sky parts and owns the transform and parallax
 * state that positions them.
 */
public class LandscapeView extends LandscapePart {
	/**
	 * Current parallax offset, null until the first `setParallaxRotation`; each component is
	 * sin(angle) times the radius component, so it stays within ±radius.
	 */
	private Point2 myLandParallaxVector;
	protected LandPart myLandPart;
	protected ClassicSkyPart mySkyPart;
	private SunGlowBoxPart mySunGlowPart;
	public EventDispatcher<Event> onResize = new EventDispatcher<Event>();
	public EventDispatcher<Event> onParallaxChange = new EventDispatcher<Event>();
	private SkyLine mySkyLine = null;
	private boolean myWantSky = true;
	/**
	 * NaN never equals anything, so the first `setSize` always counts as a change and dispatches
	 * `onResize`.
	 */
	protected float myWidth = Float.NaN;
	protected float myHeight = Float.NaN;
	/**
	 * 0 matches neither 1 (tall) nor 2 (wide) in `doLayout`, so the first layout after attach
	 * always takes the orientation-change branch.
	 */
	private int myOrientation = 0;
	/**
	 * Defaults to 1/0.75 ≈ 1.333; `doGetLandPointAlpha` multiplies by 0.75 to go back to skyline
	 * units.
	 */
	protected float myVectorScale = 1f/0.75f;
	private float myPixelsPerMeter = 1;
	/**
	 * Parallax reach in landscape units; multiplied by the vector scale and the land scale to give
	 * the pixel margin kept hidden at each edge.
	 */
	private Point2 myLandParallaxRadiusVector = new Point2(40, 10);
	/**
	 * Rebuilt in place by every layout; the user transform is created lazily from it and reset to
	 * null on an orientation change.
	 */
	private LandscapeTransform myDefaultTransform = null;
	private LandscapeTransform myUserTransform = null;
	private LandscapeTransform myStartAnimationTransform = new LandscapeTransform();
	private LandscapeTransform myEndAnimationTransform = new LandscapeTransform();
	private TimeInterpolator myTransformInterpolator = new AccelerateDecelerateInterpolator();
	private boolean myIsTransformAnimating = false;
	/**
	 * Runs from 0 to 1 in steps of deltaTime*speed, so the default speed finishes after 1000
	 * ticker time units.
	 */
	private float myTransformAnimationPhase = 0f;
	private float myTransformAnimationSpeed = 0.001f;
	private boolean myIsReadyToTransform = true;
	/**
	 * NaN means no ratio was requested; otherwise 0 pans to +radius, 0.5 centres and 1 pans to
	 * −radius.
	 */
	private float myXPanRatio = Float.NaN;
	private boolean myOwnParallaxAnimation = false;
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;
	/**
	 * Shared result of `projectShiftAtDistance`; callers must read it before the next call
	 * overwrites it.
	 */
	private Point2 myParallaxProjectResult = new Point2();
	protected Point2 myTempPoint = new Point2();
	private LandscapeViewInfo myInfo;
	/**
	 * Throws while the land size is unknown and reuses one transform instance. Without sky the
	 * land covers the viewport: for a 1080x1920 viewport and 2000x1000 land, scale is max(0.54,
	 * 1.92) = 1.92 and pan is zero. With sky the land fills the stage width, and when parallax is
	 * on the edge margins are excluded too.
	 */
	public LandscapeTransform layoutDefaultTransform(int orientation) {
		LandPart land = getLand();
		int w = land.getWidth();
		int h = land.getHeight();
		if(w == -1 || h == -1) throw new IllegalStateException("landWidth is -1");
		
		if (myDefaultTransform == null) {
			myDefaultTransform = new LandscapeTransform();
		}
		LandscapeTransform out = myDefaultTransform;
		
		if(!wantSky()) {
			out.scale = Math.max(myLandscape.getViewportWidth()/(float)w, myLandscape.getViewportHeight()/(float)h);
			out.pan.setX(0);
			out.pan.setY(0);
		} else {
			float vectorScale = getVectorScale();
			LandscapeManifest.OrientationInfo orientationInfo = myInfo.getLandscapeInfo().getManifest().getOrientationInfo(orientation);
			
			int vw = (int) myLandscape.getStage().getWidth();
			out.scale = vw/(float)w;
			
			if(getYoStage().isParallaxEnabled())
			{
				// Shrinks the fitted width by the parallax margin on both sides, so shifting never
				// shows an edge: vw 1080, w 2000, radius 40, vector scale 1.333 gives 1080/1893.3
				// ≈ 0.570.
				out.scale = vw / (w - myLandParallaxRadiusVector.getX()*getVectorScale()*2);
			}
			
			// When the manifest gives an undisclosed size and content loaded without error, that
			// region is fitted into the viewport width and into the height above the HUD. The
			// scale is then raised to the parallax-safe minimum if needed.
			if(orientationInfo != null && orientationInfo.getUndisclosedSize() != null && myLandscape.getContentTask().getError() == null) {
				rs.lib.display.Point2 undisclosedSize = orientationInfo.getUndisclosedSize();
				int vh = myLandscape.getViewportHeight() - getYoStage().getHudDisclosureY();
				out.scale = myLandscape.getViewportWidth()/(undisclosedSize.x*vectorScale);
				float maxScale = vh/(undisclosedSize.y*vectorScale);
				if(out.scale > maxScale) {
					out.scale = maxScale;
				}
				float minScale = myLandscape.getViewportWidth()/(w - myLandParallaxRadiusVector.getX()*getVectorScale()*2);
				if(out.scale < minScale) {
					out.scale = minScale;
				}
			}
			
			if(orientationInfo != null) {
				// Puts the manifest pivot at the viewport centre horizontally, so a pivot at the
				// land's middle gives zero x pan. The y pan is the pivot's scaled height above the
				// land bottom.
				out.pan.setX((int)((w/2 - orientationInfo.getPivot().getX()*vectorScale)*out.scale));
				out.pan.setY((int)((h - vectorScale*orientationInfo.getPivot().getY())*out.scale));
			}
			
			fitPan(out);
		}
		
		return out;
	}
	/**
	 * Clamps x pan to ±`computeXPanRadius`. For y, the lower and upper bounds are both the
	 * parallax y margin (0 without parallax), so y pan is pinned to it. The only exception is the
	 * "picture" type, whose upper bound becomes the scaled land height.
	 */
	public void fitPan(LandscapeTransform tr) {
		float scale = tr.scale;
		LandPart land = getLand(); 
		float sw = land.getWidth()*scale;
		float sh = land.getHeight()*scale;
		float xPanMax = computeXPanRadius(scale);
		if(tr.pan.getX() < -xPanMax) {
			tr.pan.setX(-xPanMax);
		}
		else if(tr.pan.getX() > xPanMax) {
			tr.pan.setX(xPanMax);
		}
		float yPanMax = 0;
		if(getYoStage().isParallaxEnabled())
		{
			yPanMax += scale*(myLandParallaxRadiusVector.getY()*getVectorScale());
		}
		if(tr.pan.getY() < yPanMax) {
			tr.pan.setY(yPanMax);
		}
		if("picture".equals(myLandscape.info.getManifest().getType())) {
			yPanMax = sh;
		}
		if(tr.pan.getY() > yPanMax) {
			tr.pan.setY(yPanMax);
		}
	}
	/**
	 * Returns half of how far the scaled land is wider than the viewport, minus the scaled
	 * parallax margin, floored at 0; an unknown land width gives the viewport width. Example: land
	 * 2000 at scale 0.8 is 1600, vw 1080 gives 260, and a margin of 40*1.333*0.8 ≈ 42.7 leaves ≈
	 * 217.3.
	 */
	public float computeXPanRadius(float scale) {
		int vw = myLandscape.getViewportWidth();
		LandPart land = getLand();
		float xPanMax;
		if(land.getWidth() == -1) xPanMax = vw;
		else {
			float sw = land.getWidth() != -1 ? land.getWidth()*scale : vw;
			xPanMax = (sw - vw)/2;
			xPanMax = Math.max(0, getYoStage().isParallaxEnabled() ? xPanMax - myLandParallaxRadiusVector.getX()*getVectorScale()*scale : xPanMax);
		}
		return xPanMax;
	}
	/**
	 * The zoom range runs from the scale where the land minus its parallax margins just fills the
	 * viewport width, up to four times that. A running animation is first snapped to its end.
	 */
	public void setZoom(float zoom, float x, float y) {
		if(myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform tr = requestUserTransform();
		LandPart land = getLand();
		float minZoom = myLandscape.getViewportWidth()/(land.getWidth() - getLandParallaxRadiusVector().getX()*getVectorScale()*2);
		if(zoom < minZoom) {
			zoom = minZoom;
		}
		float maxZoom = minZoom*4;
		if(zoom > maxZoom) {
			zoom = maxZoom;
		}
		// Ratio of new to old scale; for example, zooming 0.6 → 1.2 gives factor 2, and a point at
		// the land's centre leaves pan unchanged.
		float factor = zoom/tr.scale;
		tr.scale = zoom;
		// keep the point (x, y) in place while zooming
		tr.pan.setX(tr.pan.getX() - (factor - 1)*(x - myLandscape.getViewportWidth()/2f - tr.pan.getX()));
		// The y anchor is measured from the viewport bottom, because the land's y is pan.y plus
		// the viewport height minus the scaled land height.
		tr.pan.setY(tr.pan.getY() - (factor - 1)*(y - myLandscape.getViewportHeight() - tr.pan.getY()));
		fitPan(tr);
		doReflectTransform();
	}
	/**
	 * Centres the land horizontally plus pan x and bottom-aligns it plus pan y; for vw 1080, w
	 * 2000, scale 0.6 and pan 0, x = 540 − 600 = −60. Does nothing while the land size is unknown.
	 */
	protected void doReflectTransform() {
		LandscapeTransform tr = getTransform();
		LandPart land = getLand();
		float w = land.getWidth();
		float h = land.getHeight();
		if(w != -1 && h != -1) {
			land.setScale(tr.scale);
			land.setX((int)(myLandscape.getViewportWidth()/2f - w*tr.scale/2f + tr.pan.getX()));
			float dy = myLandscape.getViewportHeight() - h*tr.scale;
			land.setY((int)(tr.pan.getY() + dy));
			if(wantSky()) {
				doLayoutSky();
			}
		}
	}
	public float getZoom() {
		return getTransform().scale;
	}
	/**
	 * Replaces the pan outright; `fitPan` still clamps it, so the y passed by `reflectXPanRatio`
	 * is overridden by the y bound.
	 */
	private void setPan(float x, float y) {
		if(myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform tr = requestUserTransform();
		tr.pan.setX(x);
		tr.pan.setY(y);
		fitPan(tr);
		doReflectTransform();
	}
	public void shiftPan(float dx, float dy) {
		if(myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform tr = requestUserTransform();
		tr.pan.setX(tr.pan.getX() + dx);
		tr.pan.setY(tr.pan.getY() + dy);
		fitPan(tr);
		doReflectTransform();
	}
	/**
	 * Applied at once only after a default transform exists; before that, `doLayout` applies the
	 * stored ratio on its next run.
	 */
	public void setXPanRatio(float ratio) {
		myXPanRatio = ratio;
		if(!Float.isNaN(myXPanRatio) && myDefaultTransform != null) {
			reflectXPanRatio();
		}
	}
	private void reflectXPanRatio() {
		if(Float.isNaN(myXPanRatio)) throw new IllegalStateException("myXPanRatio is NaN");
		LandscapeTransform tr = requestUserTransform();
		float xPanMax = computeXPanRadius(tr.scale);
		float x = xPanMax*(0.5f - myXPanRatio)*2f;
		setPan(x, 0);
	}
	/**
	 * Throws before the first layout. Copies the default only once, so later layouts that change
	 * the default do not reach an existing user transform.
	 */
	private LandscapeTransform requestUserTransform() {
		if(myDefaultTransform == null) throw new IllegalStateException("myDefaultTransform is null");
		if(myUserTransform == null) {
			myUserTransform = new LandscapeTransform(myDefaultTransform);
		}
		return myUserTransform;
	}
	/**
	 * Null until the first layout has built a default transform and no user transform exists.
	 */
	public LandscapeTransform getTransform() {
		return myUserTransform != null ? myUserTransform : getDefaultTransform();
	}
	/**
	 * Copies values into the user transform, so the caller's object is not kept.
	 */
	public void assignTransform(LandscapeTransform tr) {
		LandscapeTransform myTransform = requestUserTransform();
		myTransform.pan.copyFrom(tr.pan);
		myTransform.scale = tr.scale;
		fitPan(myTransform);
		doReflectTransform();
	}
	/**
	 * Returns silently when no transform exists yet. The transform passed in is copied as the end
	 * state, and speed is in phase per ticker time unit, so the run lasts 1/speed.
	 */
	public void animateTransform(LandscapeTransform tr, float speed) {
		LandscapeTransform myTransform = getTransform();
		if(myTransform == null) return;
		if(myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		myStartAnimationTransform.assign(myTransform);
		myEndAnimationTransform.assign(tr);
		myTransformAnimationPhase = 0;
		myTransformAnimationSpeed = speed;
		myIsTransformAnimating = true;
		getStageModel().ticker.tickEvent.add(onStageTick);
	}
	public LandscapeViewInfo getInfo() {
		return myInfo;
	}
	public void setReadyToTransform(boolean flag) {
		myIsReadyToTransform = flag;
	}
	public boolean isReadyToTransform() {
		return myIsReadyToTransform;
	}
	/**
	 * Snaps the view to the animation's end state rather than leaving it midway; when idle it only
	 * logs an assertion.
	 */
	public void cancelTransformAnimation() {
		if(!myIsTransformAnimating) {
			AppLog.assertLabeled("Animation is not in progress");
		}
		else {
			requestUserTransform().assign(myEndAnimationTransform);
			finishTransformAnimation();
		}
	}
	/**
	 * Removing the listener stops further ticks, so the transform stays where the last tick left
	 * it.
	 */
	private void finishTransformAnimation() {
		myIsTransformAnimating = false;
		getStageModel().ticker.tickEvent.remove(onStageTick);
	}
	public LandscapeTransform getDefaultTransform() {
		return myDefaultTransform;
	}
	/**
	 * On overshoot the phase is clamped to 1 after finishing, so the last frame lands exactly on
	 * the end state. Interpolated values skip `fitPan` and are shown exactly as blended.
	 */
	private Listener<Event> onStageTick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if(myIsDisposed) return;
			float deltaTime = getStageModel().ticker.deltaTime;
			myTransformAnimationPhase += deltaTime*myTransformAnimationSpeed;
			if(myTransformAnimationPhase > 1) {
				finishTransformAnimation();
				myTransformAnimationPhase = 1;
			}
			float anim = myTransformInterpolator.getInterpolation(myTransformAnimationPhase);
			LandscapeTransform myTransform = requestUserTransform();
			myTransform.scale = myStartAnimationTransform.scale + (myEndAnimationTransform.scale - myStartAnimationTransform.scale)*anim; 
			myTransform.pan.setX(myStartAnimationTransform.pan.getX() + (myEndAnimationTransform.pan.getX() - myStartAnimationTransform.pan.getX())*anim);
			myTransform.pan.setY(myStartAnimationTransform.pan.getY() + (myEndAnimationTransform.pan.getY() - myStartAnimationTransform.pan.getY())*anim);
			doReflectTransform();
		}
	};
	/**
	 * Invalidates the landscape only when a component actually changes.
	 */
	public void setLandParallaxRadiusVector(float landParalaxRadiusX, float landParalaxRadiusY) {
		if(myLandParallaxRadiusVector.getX() != landParalaxRadiusX || myLandParallaxRadiusVector.getY() != landParalaxRadiusY) {
			myLandParallaxRadiusVector.setX(landParalaxRadiusX);
			myLandParallaxRadiusVector.setY(landParalaxRadiusY);
			myLandscape.invalidate();
		}
	}
	public Point2 getLandParallaxRadiusVector() {
		return myLandParallaxRadiusVector;
	}
	public void setParallaxFocalLength(float value) {
		if(myParallaxFocalLength != value) {
			myParallaxFocalLength = value;
		}
	}
	public void setParallaxDistanceToLand(float value) {
		if(myParallaxDistanceToLand != value) {
			myParallaxDistanceToLand = value;
		}
	}
	public void setOwnParallaxAnimation(boolean value) {
		if(myOwnParallaxAnimation != value) {
			myOwnParallaxAnimation = value;
		}
	}
	public boolean isOwnParallaxAnimation() {
		return myOwnParallaxAnimation;
	}
	/**
	 * Angles pass through Math.sin, so they are radians: rx = π/6 with radius x 40 gives vx = 20.
	 * The first call creates the vector; later calls with an unchanged result return early without
	 * reflecting.
	 */
	public void setParallaxRotation(float rx, float ry) {
		float vx = (float)(Math.sin(rx)*getLandParallaxRadiusVector().getX());
		float vy = (float)(Math.sin(ry)*getLandParallaxRadiusVector().getY());
		if(myLandParallaxVector == null) {
			myLandParallaxVector = new Point2(0, 0);
		}
		else {
			if(myLandParallaxVector.getX() == vx && myLandParallaxVector.getY() == vy) {
				return;
			}
		}
		myLandParallaxVector.setX(vx);
		myLandParallaxVector.setY(vy);
		deepReflectParallax(this);
	}
	public Point2 getLandParallaxVector() {
		return myLandParallaxVector;
	}
	/**
	 * Lets parallax listeners react after the base reflection has run.
	 */
	@Override
	public void reflectParallax() {
		super.reflectParallax();
		onParallaxChange.dispatch(null);
	}
	/**
	 * Walks down the part tree: a part that leaves parallax to its descendants, or has no display
	 * object, is passed through to its children. Any other part reflects itself, and its subtree
	 * is not visited further.
	 */
	private void deepReflectParallax(LandscapePart obj) {
		if(obj == null) return;
		if(obj.isParallaxSetInDescendant() || obj.getDob() == null) {
			int n = obj.myChildren.size();
			for(int i = 0; i < n; i++) {
				deepReflectParallax(obj.myChildren.get(i));
			}
		}
		else {
			obj.reflectParallax();
		}
	}
	/**
	 * Gives the offset opposite the parallax vector, scaled by the vector scale and the distance
	 * factor. It is zero when parallax is disabled, no vector exists yet or the distance is NaN,
	 * and it returns the shared point.
	 */
	public Point2 projectShiftAtDistance(float distance, float halfDimension) {
		Point2 out = myParallaxProjectResult;
		out.setX(0);
		out.setY(0);
		float factor = findParallaxFactorAtDistance(distance);
		if(getYoStage().isParallaxEnabled())
		{
			if(myLandParallaxVector != null && !Float.isNaN(distance)) {
				out.setX(out.getX() - myLandParallaxVector.getX()*getVectorScale()*factor);
				out.setY(out.getY() - myLandParallaxVector.getY()*getVectorScale()*factor);
			}
		}
		return out;
	}
	public float findParallaxFactorAtDistance(float distance) {
		// Distances farther than the land move less: with 500 to land and focal length 1, distance
		// 500 gives 1, 1000 gives 501/1001 ≈ 0.5, and nearer distances give more than 1.
		return Float.isNaN(distance) ? 1 : (myParallaxDistanceToLand + myParallaxFocalLength)/(myParallaxFocalLength + distance);
	}
	public SkyLine getSkyLine() {
		return mySkyLine;
	}
	public void setSkyLine(SkyLine skyLine) {
		mySkyLine = skyLine;
	}
	public SkyModel getSkyModel() {
		return getSkyPart().getView().getModel();
	}
	public LandPart getLand() {
		return myLandPart;
	}
	public float getSunShineThroughLevel(float x, float y, float r) {
		return doGetSunShineThroughLevel(x, y, r);
	}
	/**
	 * Returns 1 when the land is detached, has no display object or the manifest has no horizon
	 * level. Otherwise it samples 9 points: the centre plus 8 on a circle of radius r. Only points
	 * at least one pixel above the land's on-screen horizon count, each adding 1 − land alpha. The
	 * total is scaled by 4/9 and capped at 1, so two open points give 8/9 ≈ 0.89 and three or more
	 * give 1.
	 */
	protected float doGetSunShineThroughLevel(float x, float y, float r) {
		LandPart myLandPart = getLand();
		if(!myLandPart.isAttached()) return 1;
		if(myLandPart.getDob() == null) {
			AppLog.logAnalyticsAssert("Landscape.doGetSunShineThroughLevel(), myLandPart.getDob() is null", 
				"skipped, landscape="+this+", log...\n" + AppLog.getRecentLog());
			return 1;
		}
		int horizonLevel = myInfo.getManifest().getHorizonLevel();
		if(horizonLevel == -1) return 1;
		Point2 src = myTempPoint;
		src.setX(0);
		src.setY((int)(horizonLevel*getVectorScale()));
		Point2 out = myLandPart.getDob().localToGlobal(src);
		// Read before the loop, because the loop reuses the same point object for each sample.
		float outMinY = out.getY();
		int stepCount = 8;
		float alphaSum = 0;
		// sample the center and points on a circle of radius r around it
		for(int i = 0; i < stepCount+1; i++) {
			if(i == 0) {
				out.setX(x);
				out.setY(y);
			}
			else {
				float q = (float)((i-1)*Math.PI*2/stepCount);
				out.setX((float)(x + r*Math.sin(q)));
				out.setY((float)(y + r*Math.cos(q)));
			}
			float outy = (float)Math.ceil(out.getY());
			if(!(outy <= outMinY - 1)) continue;
			alphaSum += 1 - doGetLandPointAlpha(out.getX(), out.getY());
		}
		return Math.min(1, alphaSum*4/(stepCount+1));
	}
	/**
	 * Converts a global point into land space, removes the land's parallax shift and scales by
	 * 0.75 into skyline units. It returns 1 where the skyline covers the point, and 0 otherwise or
	 * when there is no skyline.
	 */
	protected float doGetLandPointAlpha(float x, float y) {
		LandPart myLandPart = getLand();
		Point2 p = myTempPoint;
		p.setX(x);
		p.setY(y);
		p = myLandPart.getDob().globalToLocal(p, p);
		
		Point2 parallaxShift = myLandPart.projectShiftAtDistance(Float.NaN);
		p.setX(p.getX()-parallaxShift.getX());
		p.setY(p.getY()-parallaxShift.getY());
		
		p.setX(p.getX()*0.75f);
		p.setY(p.getY()*0.75f);
		if(getSkyLine() != null) {
			if(getSkyLine().isCovered(p)) {
				return 1;
			}
		}
		return 0;
	}
	/**
	 * A single container serves as display object, created object and content container, so
	 * children added to this view land directly under it.
	 */
	protected void doAttachDob() {
		DisplayObjectContainer dob = new DisplayObjectContainer();
		final String OBJECT_NAME = "landscape.view";
		dob.name = OBJECT_NAME;
		
		myDob = dob;
		myCreatedDob = dob;
		
		myContentContainer = dob;
		
		myParent.getContentContainer().addChild(dob);
	}
	/**
	 * The sun glow part is added only once across re-attaches, and resetting the orientation makes
	 * the next layout choose the transform for the current one.
	 */
	protected void doAfterAttach() {
		if(mySunGlowPart == null) {
			mySunGlowPart = new SunGlowBoxPart();
			add(mySunGlowPart);
		}
		myOrientation = 0;
		layout();
	}
	/**
	 * Cancelling first removes the tick listener before the display object goes away.
	 */
	protected void doDetach() {
		if(myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		myParent.getContentContainer().removeChild(myContentContainer);
		myContentContainer = null;
		myDob = null;
	}
	protected void doDispose() {
		super.doDispose();
	}
	/**
	 * `onResize` fires only when either dimension really changes.
	 */
	public void setSize(float width, float height) {
		if(myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			onResize.dispatch(null);
		}
	}
	public void setWidth(float width) {
		setSize(width, myHeight);
	}
	public void setHeight(float height) {
		setSize(myWidth, height);
	}
	public float getWidth() {
		return myWidth;
	}
	public float getHeight() {
		return myHeight;
	}
	public float getPixelsPerMeter() {
		return myPixelsPerMeter;
	}
	public void setPixelsPerMeter(float pixelsPerMeter) {
		myPixelsPerMeter = pixelsPerMeter;
	}
	public LandscapeView(Landscape landscape) {
		this(landscape, landscape.info.getDefaultView());
	}
	/**
	 * Passes a null second argument to `LandscapePart`, and keeps the view info for manifest,
	 * orientation and horizon lookups.
	 */
	public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
		super(landscape, null);
		myInfo = info;
	}
	/**
	 * Invalidates only on an actual change, so repeated calls with the same value cost nothing.
	 */
	public void setWantSky(boolean value) {
		if(myWantSky != value) {
			myWantSky = value;
			myLandscape.invalidate();
		}
	}
	public boolean wantSky() {
		return myWantSky;
	}
	@Override
	protected void doReflectParallax() {
		if(myLandscape.getLand() != null) {
			float distance = requestDobParallaxDistance();
			float myLandFactor = myLandscape.getLand().getScale();
			Point2 parallaxShift = projectShiftAtDistance(distance, 1);
			parallaxShift.setX(parallaxShift.getX()*myLandFactor);
			parallaxShift.setY(parallaxShift.getY()*myLandFactor);
			getDob().setX(parallaxShift.getX());
			getDob().setY(parallaxShift.getY());
		}
	}
	@Override
	public LandscapeView getLandscapeView() {
		return this;
	}
	/**
	 * Skips layout when content is hidden, there is no host or the viewport size is unknown. Sky
	 * scale follows screen density: 160 dpi gives 0.8 and 480 gives 2.4.
	 */
	protected void doLayout() {
		int vw = myLandscape.getViewportWidth();
		int vh = myLandscape.getViewportHeight();
		if(!myLandscape.isContentVisible() || myLandscape.getHost() == null || vw == -1 || vh == -1) return;
		SkyModel skyModel = getSkyModel();
		float skyViewScale = DisplayConfig.dpi/160f*0.8f;
		skyModel.setScale(skyViewScale);
		LandPart land = getLand();
		int landWidth = land.getWidth(); 
		int landHeight = land.getHeight();
		YoStageModel stageModel = getStageModel();
		// 1 - tall viewport, 2 - wide viewport
		int orientation = vw < vh ? 1 : 2;
		// An orientation change drops any user transform and seeds a new one from the
		// orientation's stored transform, unless `appRole` is 4.
		if(myOrientation != orientation) {
			if(myIsTransformAnimating) {
				cancelTransformAnimation();
			}
			myUserTransform = null;
			if(stageModel.appRole != 4) {
				LandscapeTransform tr = myInfo.getLandscapeInfo().getOrientationInfo(orientation).transform;
				if(tr != null) {
					myUserTransform = new LandscapeTransform(tr);
				}
			}
			myOrientation = orientation;
		}

		// While the land size is unknown only the sky is laid out, and the view size falls back to
		// the viewport.
		if(landWidth == -1 || landHeight == -1) {
			if(wantSky()) {
				doLayoutSky();
			}
		}
		else {
			// The default is recomputed on every layout, but an existing user transform takes
			// precedence.
			LandscapeTransform tr = layoutDefaultTransform(orientation);
			if(myUserTransform != null) {
				tr = myUserTransform;
			}
			float landScale = tr.scale;
			float skyHorizonLevel = land.getSkyHorizonLevel(); 
			int landFullWidth = (int)(landScale*landWidth);
			int landFullHeight = (int)(landScale*landHeight);
			// A pending x pan ratio forces a user transform and re-sets its x pan on every layout,
			// overriding earlier drags.
			if(!Float.isNaN(myXPanRatio)) {
				tr = requestUserTransform();
				float xPanMax = computeXPanRadius(landScale);
				float x = xPanMax*(0.5f - myXPanRatio)*2f;
				tr.pan.setX(x);
				fitPan(tr);
			}
			land.setScale(landScale);
			int x = (int)(vw/2f - (landWidth*landScale)/2f + tr.pan.getX());
			land.setX(x);
			int y = (int)((tr.pan.getY()) + (vh - landHeight*landScale));
			land.setY(y);
			if(wantSky()) {
				doLayoutSky();
				// View height spans land bottom to sky top: land 1000 high at scale 0.6 is 600, a
				// horizon at 300 scales to 180, and a 500-high sky at scale 2 adds 1000, giving
				// 1420.
				float skyy = landHeight*landScale;
				float horizonLevelScaled = (int)(skyHorizonLevel*landScale);
				skyy -= horizonLevelScaled;
				skyy += skyModel.getHeight()*skyModel.getScale();
				vh = (int)skyy;
			}
			else {
				vh = landFullHeight;
			}
			land.setFullHeight(vh);
			vw = landFullWidth;
		}
		if(myWidth != vw || myHeight != vh) {
			setSize(vw, vh);
		}
		deepReflectParallax(this);
	}
	/**
	 * The sky spans the viewport width. With a known land size, its height reaches down to the
	 * land's on-screen horizon. With parallax on, the height grows by the y margin, and photo
	 * landscapes also move the sky up by that margin. Model sizes are divided by the sky scale,
	 * and a non-positive height skips the update.
	 */
	protected void doLayoutSky() {
		int vw = myLandscape.getViewportWidth();
		int vh = myLandscape.getViewportHeight();
		SkyModel skyModel = getSkyModel();
		LandPart land = getLand();
		float skyWidth = vw;
		float skyHeight = vh;
		int skyShiftY = 0;
		if(land.getWidth() != -1 && land.getHeight() != -1) {
			float landScale = land.getScale();
			float horizonLevel = landScale*land.getSkyHorizonLevel();
			skyHeight = (int)(land.getY() + horizonLevel);
			float skyShiftFullY = getLandParallaxRadiusVector().getY()*getVectorScale()*landScale;
			if(getYoStage().isParallaxEnabled())
			{
				if(myLandscape instanceof PhotoLandscape)
				{
					skyShiftY = (int) (0 - skyShiftFullY);
				}
				skyHeight += skyShiftFullY;
			}
		}
		if(!(skyHeight <= 0)) {
			float skyViewScale = skyModel.getScale();
			skyModel.setSize(skyWidth/skyViewScale, skyHeight/skyViewScale);
			// Uses the shorter viewport side, so the sun's horizontal travel is the same in both
			// orientations.
			skyModel.setSunAzimuthWidth(Math.min(vw, vh)/skyViewScale);
			skyModel.setLocation(0, skyShiftY);
			skyModel.apply();
		}
	}
	public YoStage getYoStage()
	{
		return getLandscape().getYoStage();
	}
	public void setVectorScale(float vectorScale) {
		myVectorScale = vectorScale;
	}
	@Override
	public float getVectorScale() {
		return myVectorScale;
	}
	/**
	 * `getSkyModel` and the layouts read this part, so it must be added before layout runs.
	 */
	public void addSkyPart(ClassicSkyPart skyPart) {
		mySkyPart = skyPart;
		add(skyPart);
	}
	public ClassicSkyPart getSkyPart() {
		return mySkyPart;
	}
	/**
	 * Layout, transform and sun-shine methods all read the land through this field, so it must be
	 * set before the first layout.
	 */
	public void addLandPart(LandPart landPart) {
		myLandPart = landPart;
		add(landPart);
	}
}
