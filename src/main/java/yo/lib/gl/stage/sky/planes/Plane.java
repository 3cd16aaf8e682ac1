/*
 * Animates one plane sprite across its PlaneBox along a straight route and removes it once the
 * flight is done. The constructor builds the sprite, registers the plane with the box and starts a
 * motion timer. Each tick turns elapsed time into a phase from speed and route length, and moves
 * the sprite along the route. updateLight tints the body and trace from the box's sun and mist
 * state, and at night it shows and blinks a light on a second timer. dispose stops both timers,
 * detaches the sprite and unregisters the plane from the box.
 */
package yo.lib.gl.stage.sky.planes;

import rs.lib.AppLog;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.geometry.LineSegment;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;

import yo.lib.gl.stage.sky.model.SkyModel;

public class Plane {
	
	private PlaneBox myBox;
	private DisplayObjectContainer mySprite;
	private DisplayObjectContainer myPlane;
	private TextureSprite2 myBody;
	private TextureSprite2 myRedLightImage;
	private TextureSprite2 myTrace;
	private RsTimer myTimer;
	private RsTimer myBlinkTimer;
	/**
	 * Each motion tick repositions the plane; once the phase reaches 1 the plane has crossed its
	 * whole route and tears itself down.
	 */
	private Listener<Event> tick = new Listener<Event>() {
		public void onEvent (Event e) {
			updateMotion();
			if (getPhase() >= 1) {
				dispose();
			}
		}
	};
	
	/**
	 * The light stays shown for 400 ms and hidden for 1000 ms, both multiplied by AppLog.logScale.
	 * The timer is restarted so that the new delay takes effect right away.
	 */
	private Listener<Event> tickBlink = new Listener<Event>() {
		public void onEvent (Event e) {
			myRedLightImage.setVisible(!myRedLightImage.isVisible());
			
			long myBlinkDelay = myRedLightImage.isVisible() ? 400 : 1000;
			myBlinkDelay *= AppLog.logScale;
			
			myBlinkTimer.setDelay(myBlinkDelay);
			myBlinkTimer.stop();
			myBlinkTimer.start();
		}
	};
	/**
	 * This segment is the visible crossing; myRouteSegment is the same line lengthened at both
	 * ends by updateRoute, and motion follows the route.
	 */
	private LineSegment myEntryExitSegment;
	private LineSegment myRouteSegment;
	private float myScale = 1;
	private float mySpeed = 100;
	/**
	 * The phase is measured from this time, and setPhase moves it back to jump the plane forward
	 * along its route.
	 */
	private long myStartTimeMs = 0;
	/**
	 * Scratch object passed to the mist cover lookup on each light update, so no new color object
	 * is allocated.
	 */
	private AlphaColor myTempAlphaColor = new AlphaColor();
	
	public Plane (PlaneBox box, String name) {
		myBox = box;
		myEntryExitSegment = new LineSegment(0, 0, 200, 0);
		myRouteSegment = new LineSegment(0, 0, 0, 0);

		mySprite = createSprite();
		myStartTimeMs = System.currentTimeMillis();
		
		
		// The 40 ms motion interval is divided by logScale, while blink delays are multiplied by
		// it; with logScale 2 the motion timer ticks every 20 ms.
		float interval = 40;
		float scale = AppLog.logScale;
		interval /= scale;
		myTimer = new RsTimer((long)interval);

		myTimer.getTickSignal().add(tick);
		myTimer.start();
		
		// The blink timer is created stopped; updateLight starts it only at night.
		myBlinkTimer = new RsTimer(1);
		myBlinkTimer.getTickSignal().add(tickBlink);
		
		// updateRoute reads the body and trace widths, so it must run after createSprite.
		// planeAdded puts the plane in the box's list before the first updateLight.
		updateRoute();
		myBox.planeAdded(this);
		
		updateMotion();
		updateLight();
	}
	
	/**
	 * planeRemoved takes this plane out of the box's list; PlaneBox.removeAll loops until that
	 * list is empty and depends on this.
	 */
	public void dispose () {
		myTimer.getTickSignal().remove(tick);
		myTimer.stop();
		
		myBlinkTimer.getTickSignal().remove(tickBlink);
		myBlinkTimer.stop();
		
		if (mySprite.parent == myBox) {
			myBox.removeChild(mySprite);
		}
		
		myBox.planeRemoved(this);
	}

	public DisplayObjectContainer getSprite() {
		return mySprite;
	}
	
	private DisplayObjectContainer createSprite() {
		DisplayObjectContainer result = new DisplayObjectContainer();
		// The index is the box's current plane count, so names can repeat after planes are
		// removed.
		result.name = "plane" + myBox.getNextPlaneIndex();
		
		myPlane = new DisplayObjectContainer();
		myPlane.name = "plane";
		result.addChild(myPlane);

		SpriteAtlas atlas = myBox.getClassicSky().getAtlas();
		// body
		TextureRegion r = atlas.getRegion("plane1");
		TextureSprite2 body = new TextureSprite2(r);
		float scale = 1;
		// Scales the body to 15 units wide: a region 30 wide gives a scale of 0.5.
		scale = 15/body.getWidth() * scale;
		float outerMargin = 2;
		float x = 1.3f;
		float y = 12.5f;
		myBody = body;
		body.setPivotX(x + outerMargin);
		body.setPivotY(y + outerMargin);
		myPlane.addChild(body);
		
		body.setScaleX(scale);
		body.setScaleY(scale);

		// lights
		r = atlas.getRegion("plane_red_light");
		TextureSprite2 redLight = new TextureSprite2(r);
		myRedLightImage = redLight;
		// The light offsets are in body units times the body scale, so the light keeps its place
		// on the body at any body size.
		myRedLightImage.setX(scale * 18.7f);
		myRedLightImage.setY(scale * 7.8f);
		myRedLightImage.setPivotX(redLight.getWidth()/2);
		myRedLightImage.setPivotY(redLight.getHeight()/2);
		myPlane.addChild(myRedLightImage);
		myRedLightImage.setScaleX(4 * scale);
		myRedLightImage.setScaleY(4 * scale);

		
		// trace
		r = atlas.getRegion("plane_trace_1");
		TextureSprite2 trace = new TextureSprite2(r);
		myTrace = trace;
		myTrace.setX(0);
		// Rotated by -PI, the trace extends backwards from the plane origin, behind the body.
		myTrace.setY(myTrace.getHeight() / 2);
		myTrace.setRotation((float) -Math.PI);
		myPlane.addChild(myTrace);
		
		return result;
	}
	
	/**
	 * Adds 5 to the sun elevation before lookup, so night means an elevation below -5. The mist
	 * color is sampled at the box's vertical middle; with no cover, or zero alpha, coverColor
	 * stays 0. The body is mixed with weight 1 at night and 0.3 by day, and the trace always with
	 * 0.5.
	 */
	public void updateLight () {
		double sunLevel = myBox.getStageModel().momentModel.astro.sunMoonState.sunPosition.elevation;
		sunLevel += 5;
	
		int skyColor = (Integer) myBox.getSunlightColorInterpolator().get((float)sunLevel);
		float y = myBox.getY() + myBox.getHeight() / 2;

		AlphaColor cc = myBox.getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);

		int coverColor = 0;
		if (cc != null && cc.alpha != 0) {
			float coverAlpha = SkyModel.getSunCoverAlpha(cc.alpha);
			coverColor = ColorUtils.withAlpha(cc.color, coverAlpha);
		} 

		boolean isNight = sunLevel < 0;
		float[] colors = myBox.getStage().getColorBuffer();
		
		float from = isNight ? 1 : 0.3f;
		ColorTransform.setColorMix(colors, skyColor, coverColor, from);
		myBody.setColorTransform(colors);
		
		ColorTransform.setColorMix(colors, skyColor, coverColor, 0.5f);
		myTrace.setColorTransform(colors);

		myRedLightImage.setVisible(isNight);
		myBlinkTimer.setRunning(isNight);
		if (isNight) {
			ColorTransform.setColorMix(colors, 0xffffff, coverColor);
			myRedLightImage.setColorTransform(colors);
		}
	}
	
	public void setEntryExitSegment (LineSegment s) {
		myEntryExitSegment = s;
		updateRoute();
		updateMotion();
	}
	
	public void setPlaneScale (float scale) {
		myScale = scale;
		updateRoute();
		updateMotion();
	}
	
	public void setSpeed (float speed) {
		mySpeed = speed;
	}
	
	/**
	 * Phase = elapsed seconds / logScale × speed / route length; after 10 s at speed 20 on a
	 * 400-long route it is 0.5. With speed 0 it stays 0, so the plane never finishes.
	 */
	public float getPhase () {
		float result = 0;
		if (mySpeed != 0) {
			if (Float.isNaN(myStartTimeMs)) {
				AppLog.logSevere("Plane.phase(), myStartTimeMs is Float.NaN");
				result = 1.1f;
			}
			else {
				result = (System.currentTimeMillis() - myStartTimeMs) / AppLog.logScale / 1000;
				result = result * mySpeed / myRouteSegment.getLength();
			}
		}
		return result;
	}
	
	/**
	 * Moves the start time back by the fraction phase of the flight period (route length / speed,
	 * in ms), then repositions at once.
	 */
	public void setPhase (float phase) {
		float time = myRouteSegment.getLength() / mySpeed * 1000 * phase;
		myStartTimeMs = System.currentTimeMillis() - (long)time;
		updateMotion();
	}
	
	/**
	 * Returns NaN for speed 0 instead of dividing by zero.
	 */
	public float getFlightPeriodMs () {
		if (mySpeed == 0) {
			return Float.NaN;
		}
		return myRouteSegment.getLength() / mySpeed * 1000;
	}
	
	/**
	 * Toggles only the motion timer; the blink timer is governed by updateLight.
	 */
	public void setPlay (boolean value) {
		if (myTimer.isRunning() != value) {
			myTimer.setRunning(value);
		}
	}
	
	/**
	 * Lengthens the entry-exit segment along its direction: backwards by the scaled body width and
	 * forwards by the scaled trace width, so the plane starts and leaves fully outside the visible
	 * span. Dividing dx and dy by the length turns them into a unit direction. A zero-length
	 * segment leaves the route unchanged.
	 */
	private void updateRoute () {
		float outerWidth = myBody.getWidth() * myPlane.getScaleX();
		float cosa = myEntryExitSegment.getDx();
		float sina = myEntryExitSegment.getDy();
		float eeLength = myEntryExitSegment.getLength();
		if (eeLength != 0) {
			float entryX = myEntryExitSegment.start.getX() - (outerWidth * cosa / eeLength);
			float entryY = myEntryExitSegment.start.getY() - (outerWidth * sina / eeLength);
			myRouteSegment.setStart(entryX, entryY);
			
			outerWidth = myTrace.getWidth() * myPlane.getScaleX();
			float exitX = myEntryExitSegment.end.getX() + (outerWidth * cosa / eeLength);
			float exitY = myEntryExitSegment.end.getY() + (outerWidth * sina / eeLength);
			myRouteSegment.setEnd(exitX, exitY);			
		}
	}
	
	private void updateMotion () {
		float k = getPhase();
		
		DisplayObject dobj = myPlane;
		// Normalises the angle to 0..360; -30 becomes 330.
		float angle = (myEntryExitSegment.getAngle() + 360) % 360;
		float scale = myScale;
		dobj.setScaleX(scale);
		dobj.setScaleY(scale);
		// Flights heading leftwards (between 90 and 270 degrees) flip Y, so the sprite is not
		// upside down after rotation.
		if (angle > 90 && angle < 270) {
			scale = -scale;
			dobj.setScaleY(scale);	
		}
		
		float x = myRouteSegment.start.getX();
		float y = myRouteSegment.start.getY();
		// Linear position along the route; k is not clamped, so it may slightly overshoot the end
		// before the tick disposes the plane.
		dobj.setX(x + k * myRouteSegment.getDx());
		dobj.setY(y + k * myRouteSegment.getDy());

		angle = (float) (angle * Math.PI / 180);
		dobj.setRotation(angle);
	}
	
	public TextureSprite2 getTrace () {
		return myTrace;
	}
}
