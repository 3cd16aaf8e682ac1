/*
 * Wraps one display object and keeps world coordinates apart from screen position: each world
 * setter maps to the screen through a LocationTransform, a Projector, or unchanged. World z drives
 * depth scaling through the projector and, when enabled, the actor's place among its siblings.
 * Scripts run one at a time: runScript replaces the current one, while runScriptSmooth can queue a
 * next script that starts at the next controlPoint or when the current one finishes without being
 * cancelled. A FrameClock set with setTicker feeds elapsed time to the current script, and dispose
 * detaches the clock, cancels the script and dispatches a disposed event.
 */
package rs.lib.gl.actor;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Projector;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.script.Script;
import rs.lib.event.EventDispatcher;
import rs.lib.time.FrameClock;

public class Actor extends DisplayObjectContainer  {
	
	/**
	 * Optional; when null, world x and y become screen x and y unchanged and the depth scale is 1.
	 * Projection changes are listened to only if it is set before the actor is added, because
	 * doAdded subscribes.
	 */
	private Projector myProjector;
	public static final String EVENT_CONTROL_POINT = "controlPoint";
	public static final String EVENT_DISPOSED = "disposed";
	private LocationTransform myLocationTransform;
	public Object data;
	public EventDispatcher onControlPoint = new EventDispatcher();
	public EventDispatcher onFlipX = new EventDispatcher();
	public EventDispatcher onDisposed;
	public boolean autodispose = false;
	
	protected float myWorldX = 0;
	protected float myWorldY = 0;
	protected float myWorldZ = 0;
	private float myWidth = 0;
	private float myHeight = 0;
	public float xSpeed = 0;
	public float ySpeed = 0;
	public float zSpeed = 0;
	public float xAccel = 0;
	public float xTargetSpeed = 0;
	
	private float myScaleX = 1;
	private float myScaleY = 1;
	protected boolean myFlipX = false;
	
	/**
	 * Compared with myMcDirection in updateDobScale, so the content is mirrored whenever the two
	 * differ, unless myFlipX inverts that.
	 */
	private int myDirection = 2;
	private int myMcDirection = 2;
	
	protected Script myScript;
	/**
	 * Script queued by runScriptSmooth; it waits for a control point or for the current script to
	 * finish.
	 */
	private Script myNextScript;
	
	private boolean myIsPlay = true;
	private boolean myIsIdle = false;
	protected FrameClock myTicker;
	private boolean myIsZOrderUpdateEnabled = false;
	
	protected DisplayObject myContent;
	
	/**
	 * The content becomes this container's first child here and is what getContent and
	 * getContainer return.
	 */
	public Actor(DisplayObject dob) {
		if (dob == null) throw new RuntimeException("dob is null");
		myContent = dob;
		addChild(dob);
		onControlPoint = new EventDispatcher<Event>();
		onDisposed = new EventDispatcher<Event>();
	}

	@Override
	protected void doDispose() {
		if (myTicker != null) setTicker(null);
		if (myNextScript != null) {
			myNextScript = null;
		}
		if (myScript != null) {
			if (myScript.isRunning()) myScript.cancel();
			myScript = null;
		}
		ActorEvent event = new ActorEvent(EVENT_DISPOSED, this);
		onDisposed.dispatch(event);
	}
	

	@Override
	protected void doAdded() {
		if (myIsZOrderUpdateEnabled) updateZOrder();
		super.doAdded();
		if (myProjector != null) myProjector.changed.add(onYProjectionChange);
	}
	
	@Override
	protected void doRemoved() {
		if (myProjector != null) myProjector.changed.remove(onYProjectionChange);
		super.doRemoved();
	}
	
	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		if (autodispose && !isDisposed()) dispose();
	}
	
	/**
	 * Recomputes only the screen y from world y and z when the projector reports a change; screen
	 * x and scale are left as they were.
	 */
	private Listener onYProjectionChange = new Listener() {

		@Override
		public void onEvent(Object data) {
			updateY((Event)data);
		}

		public void updateY(Event e) {
			Actor.super.setY(myProjector.projectY(myWorldY, myWorldZ));
		}

	};
	
	private Listener onTickerTick = new Listener() {
		@Override
		public void onEvent(Object data) {
			onTick((Event)data);
		}

		// Ticks arriving after dispose are ignored; a tick with no ticker set throws, naming the
		// content.
		public void onTick(Event e) {
			if (isDisposed()) {
				return;
			}
			if (myTicker == null) {
				throw new RuntimeException("myTicker is null in " + myContent.name);// ticker is set to null when actor is disposed, does this var in clusure has value?
			}
			
			tick(myTicker.deltaTime);
		}
	};
	
	/**
	 * A script that finishes after it was replaced is only unsubscribed. If it is still current,
	 * it is cleared, and the queued script starts only when the finished one was not cancelled.
	 */
	private Listener onScriptFinish = new Listener() {

		@Override
		public void onEvent(Object data) {
			handleScriptFinish((Event)data);
		}

		public void handleScriptFinish(Event e) {
			Script script = ((Script.ScriptEvent)e).script;
			script.onFinishSignal.remove(onScriptFinish);
			if (myScript == script) {
				myScript = null;
				if (!script.isCancelled() && myNextScript != null) {
					Script s = myNextScript;
					myNextScript = null;
					if (s.isCancelled()) {
					}
					startScript(s);
				}
			}
		}
	};

	
	/**
	 * Nothing happens when the value is unchanged. With a LocationTransform, both screen x and y
	 * are rewritten, plus rotation unless it is NaN; otherwise x is projected using the current
	 * world z.
	 */
	public void setWorldX(float value) {
		if (myWorldX != value) {
			myWorldX = value;
			if (myLocationTransform != null) {
                LocationTransform t = myLocationTransform;
				t.updateFromActor(this);
				super.setX(t.x);
                super.setY(t.y);
				if (!Float.isNaN(t.rotation)) {
					super.setRotation(t.rotation);
				}
			}
			else {
				if (myProjector != null) super.setX(myProjector.projectX(myWorldX, myWorldZ));
				else super.setX(value);
			}
		}
	}
	
	public float getWorldX() {
		return myWorldX;
	}
 
	public void setWorldY(float value) {
		if (myWorldY != value) {
			myWorldY = value;
			if (myLocationTransform != null) {
                LocationTransform t = myLocationTransform;
                t.updateFromActor(this);
				super.setX(t.x);
                super.setY(t.y);
				if (!Float.isNaN(t.rotation)) {
					super.setRotation(t.rotation);
				}
			}
			else {
				if (myProjector != null) super.setY(myProjector.projectY(myWorldY, myWorldZ));
				else super.setY(value);
			}
		}
	}
	
	public float getWorldY() {
		return myWorldY;
	}
	
	/**
	 * Converts the screen value back to world x at the current world z, then goes through
	 * setWorldX so the same mapping rules apply.
	 */
	public void setScreenX(float value) {
		if (myProjector != null) setWorldX(myProjector.unprojectX(value, myWorldZ));
		else setWorldX(value);
	}
	
	public float getScreenX() {
		return super.getX();
	}
	
	public void setScreenY(float value) {
		if (myProjector != null) setWorldY(myProjector.unprojectY(value, myWorldZ));
		else setWorldY(value);
	}
	
	public float getScreenY() {
		return super.getY();
	}
	
	public void setDobX(float value) {
		super.setX(value);
	}
	
	public void setDobY(float value) {
		super.setY(value);
	}
	
	/**
	 * Only the projector is used to re-project x and y here; a LocationTransform is not consulted.
	 * Depth order is updated only when enabled, but the scale is always refreshed, since the
	 * projector's scale depends on z.
	 */
	public void setWorldZ(float value) {
		if (myWorldZ != value) {
			myWorldZ = value;
			if (myProjector != null) {
				super.setX(myProjector.projectX(myWorldX, myWorldZ));
				super.setY(myProjector.projectY(myWorldY, myWorldZ));
			}
			if (myIsZOrderUpdateEnabled) updateZOrder();
			updateDobScale();
		}
	}
	
	public float getWorldZ() {
		return myWorldZ;
	}
	
	/**
	 * Reorders even when automatic z ordering is disabled.
	 */
	public void reflectZ() {
		updateZOrder();
		updateDobScale();
	}
	
	/**
	 * Moves this actor so that sibling world z decreases with child index, a larger z being
	 * earlier in the list and so behind. Invisible siblings and non-actors whose pseudoZ is NaN
	 * are skipped, and each scan stops at the first comparable sibling already in order. Example:
	 * siblings with z 5, 3 and 1, and this actor at index 2 with z 4. The backward scan passes 3
	 * (4 > 3, insert index 1) and stops at 5, giving the order 5, 4, 3.
	 */
	public void updateZOrder() {
		
		DisplayObjectContainer p = parent;
		if (p == null) return ;
		int index = p.getChildren().indexOf(this);
		if (index == -1) {
			AppLog.logSevere("child is not inside parent");
		}
		int insertIndex = index;
		
		// decrease index
		int zIndex = index;
		while(zIndex != 0) {
			zIndex--;
			DisplayObject child = p.getChildAt(zIndex);
			if (!child.isVisible()) {
				continue;
			}
			
			float z;
			Actor fz = child instanceof Actor ? (Actor) child : null;
			if (fz != null) {
				z = fz.getWorldZ();
			}
			else {
				if (child == null || Float.isNaN(child.pseudoZ)) {
					continue;
				}
				z = child.pseudoZ;
			}
			if (!(myWorldZ > z)) break;
			insertIndex = zIndex;
			
		}
		
		// increase index
		int childCount = p.getChildren().size();
		int zIndex2 = index;
		while(zIndex2 != childCount - 1) {
			zIndex2++;
			DisplayObject fcr = p.getChildAt(zIndex2);
			if (!fcr.isVisible()) {
				continue;
			}
			
			Actor fz2 = fcr instanceof Actor ? (Actor) fcr : null;
			float z2;
			if (fz2 != null) {
				z2 = fz2.getWorldZ();
			}
			else 
			if (fcr == null) {
				insertIndex = zIndex2;
				continue;
			}
			else 
			if (Float.isNaN(fcr.pseudoZ)) {
				continue;
			}
			else {
				z2 = fcr.pseudoZ;
			}
			
			if (!(myWorldZ < z2)) break;
			insertIndex = zIndex2;
			
		}
		
		// Reinsertion happens only when the target index differs from the current one.
		if (index != insertIndex) p.addChildAt(this, insertIndex);
	}
	

	
	
	/**
	 * Mirrors the content exactly when myFlipX XOR (direction differs from McDirection) holds.
	 * Example: base scale 2, projector factor 0.5 and a mirrored state give a display scaleX of -1
	 * and a scaleY of 1.
	 */
	public void updateDobScale() {
		boolean flip = !((!myFlipX && myDirection == myMcDirection) || 
				(myFlipX && myDirection != myMcDirection));
		float ns = (flip ? -1 : 1);
		
		float factor = 1;
		if (myProjector != null) {
			factor = myProjector.scaleAt(myWorldZ);
		}

		super.setScaleX(myScaleX * factor * ns);
		super.setScaleY(myScaleY * factor);

	}
	
	/**
	 * Returns the signed display scale, including the projector factor and mirroring, unlike
	 * getScale.
	 */
	public float getDobScale() {
		return super.getScaleX();
	}
	
	/**
	 * Sets the base scale; the displayed scale is always derived from it in updateDobScale.
	 */
	public void setScale(float value) {
		myScaleX = myScaleY = value;
		updateDobScale();
	}
	
	public float getScale() {
		return myScaleX;
	}
	
	@Override
	public void setScaleX(float value) {
		myScaleX = value;
		updateDobScale();
	}
	
	@Override
	public void setScaleY(float value) {
		myScaleY = value;
		updateDobScale();
	}
	
	/**
	 * Stored only and not applied to the display object; autoSizeAndHitArea fills it from the
	 * measured content, and ActorWalkScript reads it for its bounds.
	 */
	public void setWidth(float value) {
		myWidth = value;
	}
	
	public float getWidth() {
		return myWidth;
	}
	
	public void setHeight(float value) {
		myHeight = value;
	}
	
	public float getHeight() {
		return myHeight;
	}
	
	
	
	public float getZScale() {
		return myProjector != null ? myProjector.scaleAt(myWorldZ) : 1;
	}
	
	public boolean isFlipX() {
		return myFlipX;
	}
	/**
	 * Listeners receive a null event.
	 */
	public void setFlipX(boolean value) {
		if (myFlipX != value) {
			myFlipX = value;
			updateDobScale();
			if (onFlipX != null) onFlipX.dispatch(null);
		}
	}
	
	/**
	 * Moves the tick listener from the old clock to the new one, so at most one clock drives this
	 * actor.
	 */
	public void setTicker(FrameClock value) {
		if (myTicker != value) {
			if (myTicker != null) myTicker.tickEvent.remove(onTickerTick);
			myTicker = value;
			if (myTicker != null) myTicker.tickEvent.add(onTickerTick);
		}
	}
	
	/**
	 * Only the current script is told directly; a queued script picks the value up in startScript.
	 */
	public void setPlay(boolean value) {
		if (myIsPlay != value) {
			myIsPlay = value;
			if (myScript != null) myScript.setPlay(value);
		}
	}
	
	public boolean isPlay() {
		return myIsPlay;
	}

	
	public void runScript(Script script) {
		runScriptImpl(script, false);
	}
	
	public void runScriptSmooth(Script script) {
		runScriptImpl(script, true);
	}
	
	/**
	 * A request for the script that is already queued, or already current when none is queued, is
	 * ignored. Otherwise any queued script is cancelled. A running current script is then kept and
	 * the new one queued if the request is smooth and the actor is not idle; in every other case
	 * the new script starts at once.
	 */
	private void runScriptImpl(Script script, boolean smooth) {
		if (myNextScript != null ? myNextScript != script : myScript != script) {
			if (myNextScript != null) {
				Script next = myNextScript;
				myNextScript = null;
				next.cancel();
			}
			
			if (myScript != null && myScript.isRunning()) {
				
				if (smooth && !isIdle()) myNextScript = script;
				else {
					// myScript is cleared before cancel so that, if cancel signals finish, the
					// handler sees a replaced script and starts nothing.
					Script s = myScript;
					myScript = null;
					s.cancel();
					startScript(script);
				}
				
			}
			else {
				startScript(script);
			}
			
		}
	}
	
	
	/**
	 * The old script's finish listener is removed before it is cancelled, so its finish cannot
	 * start a queued script. The new listener is added before start, so a script that finishes
	 * inside start is still handled.
	 */
	private void startScript(Script script) {
		if (myScript != null) {
			Script previous = myScript;
			myScript.onFinishSignal.remove(onScriptFinish);
			myScript = null;
			previous.cancel();
		}
		
		myScript = script;
		myScript.onFinishSignal.add(onScriptFinish);
		myScript.setPlay(myIsPlay);
		myScript.start();
	}
	
	public void setDirection(int value) {
		if (myDirection != value) {
			myDirection = value;
			updateDobScale();
		}
	}
	
	public int getDirection() {
		return myDirection;
	}
	
	public void setMcDirection(int value) {
		myMcDirection = value;
		updateDobScale();
	}
	
	/**
	 * Directions 2 and 3 give +1; every other value gives -1.
	 */
	public int getDirectionSign() {
		return (myDirection == 2 || myDirection == 3) ? 1 : -1;
	}
	
	
	public void controlPoint() {
		handleControlPoint();
	}
	
	/**
	 * After the event, a queued script takes over only if the current one is running and its
	 * cancel clears myScript through the finish handler. If the current script is not running, or
	 * is still set after cancel, the queue is kept.
	 */
	private void handleControlPoint() {
		onControlPoint.dispatch(null);
		if (myNextScript != null) {
			if (myScript != null) {
				if (!myScript.isRunning()) return;
				myScript.cancel();
				if (myScript != null) return;
			}

			Script script = myNextScript;
			myNextScript = null;
			startScript(script);
		}
	}
	
	/**
	 * While idle, runScriptSmooth replaces a running script at once instead of queueing the new
	 * one.
	 */
	public void setIdle(boolean value) {
		myIsIdle = value;
	}
	
	public boolean isIdle() {
		return myIsIdle;
	}
	
	public DisplayObject getContent() {
		return myContent;
	}
	
	/**
	 * Throws ClassCastException if the content is not a container.
	 */
	public DisplayObjectContainer getContainer() {
		return (DisplayObjectContainer)myContent;
	}
	
	/**
	 * Only refreshes the transform's values; the screen position changes on the next world x or y
	 * change.
	 */
	public void setLocationTransform(LocationTransform t) {
		if (myLocationTransform != t) {
			myLocationTransform = t;
			if (myLocationTransform != null) myLocationTransform.updateFromActor(this);
		}
	}
	
	
	public static float getDobZ(DisplayObject dob) {
		Actor fz = dob instanceof Actor ? (Actor)dob : null;
		if (fz != null) return fz.getWorldZ();
		else return dob.pseudoZ;
	}



	public void tick(float deltaTime) {
		if (myScript != null) myScript.tick(deltaTime);
	}
	

	public Script getScript() {
		return myScript;
	}
	
	/**
	 * Enabling does not reorder at once; it takes effect on the next world z change or add.
	 */
	public void setZOrderUpdateEnabled(boolean value) {
		if (myIsZOrderUpdateEnabled != value) {
			myIsZOrderUpdateEnabled = value;
		}
	}



	public void setProjector(Projector projector) {
		myProjector = projector;
	}
	
	public Projector getProjector() {
		return myProjector;
	}



	public void autoSizeAndHitArea() {
		autoSizeAndHitArea(-1, -1);
	}
	
	/**
	 * -1 selects a minimum hit size of 30 density-scaled pixels. Dividing by the base scale keeps
	 * that minimum in screen terms. Example: density 2, scale 2 and measured content of 20×50 give
	 * a minimum of 30, a hit width of 30 and a height of 50, and the centred rectangle (-15, -25,
	 * 30, 50).
	 */
	public void autoSizeAndHitArea(int defaultWidth, int defaultHeight)
	{

		int _hitWidth = (defaultWidth != -1) ? defaultWidth : (int) (30 * DisplayConfig.density);
		int _hitHeight = (defaultHeight != -1) ? defaultHeight : (int) (30 * DisplayConfig.density);

		Point2 size = new Point2();
		DisplayUtil.INSTANCE.measureSize(this, size);

		setWidth(size.getX());
		setHeight(size.getY());

		
		float width = Math.max(size.getX(), _hitWidth / getScale());
		float height = Math.max(size.getY(), _hitHeight / getScale());

		setHitRect(new Rectangle(-width / 2, -height / 2, width, height));
	}



}
