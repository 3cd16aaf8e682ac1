/*
 * Turns raw touches on the surface into landscape gestures. A one-finger horizontal drag scrubs
 * the displayed time, and a vertical drag is reported through the panY signals. A two-finger
 * scroll pans and a pinch zooms the landscape view, and a double tap resets to day. Touch
 * bookkeeping runs where the surface's createdEvent is dispatched, while every change to the scene
 * is posted or callSoon'd onto the host's thread controller. touchState is written only in those
 * thread-controller callbacks, so getTouchPoint() and isMoved() flush that controller before
 * reading it. setup(), deferred by start(), must run before touches arrive, and stop() tears down
 * through the main thread controller.
 */
package app.view;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.defer.ControllerRegistry;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;
import rs.lib.gesture.PanTracker;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TouchHandler;
import rs.lib.util.ObjectUtils;

import app.AppController;
import yo.app.moment.MomentHolder;
import yo.host.settings.HostDebugOptions;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;

public class TouchController {
	private AppController app;
	private Stage gameView;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private boolean gestureStarted;
	private boolean disposed;
	/**
	 * Pointer id followed by onFingerMove. It is set from pointer 0 on each down and moved to the
	 * remaining finger in onPointerUp.
	 */
	private int activePointerId;
	/**
	 * Last position of the tracked finger. It is set on down and advanced on each X pan step so
	 * deltas are incremental. It is null when no single-finger gesture is active, which also
	 * blocks pan detection.
	 */
	private Point2 touchDownPoint;
	private boolean singleFinger;
	private Listener touchListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			handleTouchEvent((PointerEvent)e);
		}
		
		public void handleTouchEvent(PointerEvent event) {
			if (disposed) {
				return;
			}
			MotionEvent androidEvent = event.getMotionEvent();
			int eventAction = -1;
			// If the masked action can't be read, the exception is reported and eventAction stays
			// -1. That matches no case below, so only the detectors see the event.
			try {
			    eventAction = MotionEventCompat.getActionMasked(androidEvent);
			} catch (IllegalArgumentException e) {
			    Crashlytics.setString("e", androidEvent.toString());
			    Crashlytics.getInstance();
			    Crashlytics.logException(e);
			}
			// Let the ScaleGestureDetector inspect all events.
			scaleDetector.onTouchEvent(androidEvent);
			// Both detectors see every event before the switch, so onScroll and onScale can reset
			// the gesture state that the finger handlers then read.
			gestureDetector.onTouchEvent(androidEvent);
			
	        switch (eventAction) {
	            case MotionEvent.ACTION_DOWN: {
	            	onFingerDown(androidEvent);
	                break;
	            }
	            case MotionEvent.ACTION_MOVE: {
	            	onFingerMove(androidEvent);
	                break;
	            }
	            case MotionEvent.ACTION_UP: {
	            	onFingerUp(androidEvent);
	                break;
	            }
	            case MotionEvent.ACTION_CANCEL: {
	                onTouchCancel(androidEvent);
	                break;
	            }
	            case MotionEvent.ACTION_POINTER_UP: {
	            	onPointerUp(androidEvent);
	                break;
	            }
	            case MotionEvent.ACTION_POINTER_DOWN: {
	            	onPointerIgnored(androidEvent);
	                break;
	            }
	        }		
		}
	};
	/**
	 * Fed the down, move, up and cancel events and cancelled on each new down; its onPan deltas go
	 * through schedulePanX just like direct moves.
	 */
	private PanTracker panTracker;
	/**
	 * Restarted on each down and run with ViewConfiguration.getDoubleTapTimeout(). Its tick means
	 * no second tap came in time. If a down arrives while it is still running, a double tap is
	 * pending.
	 */
	private RsTimer longPressTimer;
	/**
	 * Set when the down landed on a display object outside the landscape stage. Until the next
	 * down, moves, ups, cancels and scheduled X pans are dropped.
	 */
	private boolean ignoreTouch = false;
	/**
	 * True from a finger down until its up; while it is true, a timer tick does not count as a
	 * single tap.
	 */
	private boolean scrolling = false;
	private Listener panListener = (e) -> {
		PanTracker.PanEvent values = (PanTracker.PanEvent)e;
		schedulePanX(values.delta);
    };
	
	private boolean panningX = false;
	private boolean panningY = false;
	/**
	 * Two-finger scroll flag. Together with scalingGesture it drives transforming, and the
	 * landscape transform is saved once both are false.
	 */
	private boolean scrollingPan = false;
	private boolean scalingGesture = false;
	/**
	 * Changed only on the host thread, inside the task built by updateLandscapeTransforming.
	 */
	private boolean transforming = false;
	public EventDispatcher panXStartSignal = new EventDispatcher();
	public EventDispatcher panXEndSignal = new EventDispatcher();
	public EventDispatcher panYStartSignal = new EventDispatcher();
	public EventDispatcher panYMoveSignal = new EventDispatcher();
	public EventDispatcher panYEndSignal = new EventDispatcher();
	public EventDispatcher landscapeTransformSignal = new EventDispatcher();
	public boolean enabled = true;
	
	/**
	 * Touch data shared with the host thread. point is where a landscape touch went down; it is
	 * null when the touch hit another target or has ended. moved is true during a vertical pan.
	 */
	private static class TouchState {
		public Point2 point;
		public boolean moved;
	}
	private TouchState touchState = new TouchState();
	
	private final GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean b = false;
			// A move with two or more pointers turns on scrollingPan, and only then can the
			// detector's scroll pan the landscape; a one-finger scroll returns false here.
			if (e2.getPointerCount() > 1 && !scrollingPan) {
				setScrollingPan(true);
			}
			if (!scrollingPan || panningY || panningX) {
				// can't scroll and pan at the same time
				return false;
			}
			// A non-null touchDownPoint means a single-finger gesture was pending. Clearing it
			// keeps handleFingerMove from starting an X or Y pan during the two-finger scroll.
			if (touchDownPoint != null) {
				// reset because pan takes over scrolling
				resetGesture();
			}
			if (!scrollingPan) {
				setScrollingPan(true);
			}
			app.getThreadController().callSoon(() -> {
				// The distances are negated so the pan follows the finger. For example, a finger
				// moving 20 px right reports distanceX -20 and shifts the view by +20.
				applyPan(-distanceX, -distanceY);
				return null;
			});
			b = true;
			return b;
		}
	};
	private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			clampScaleFactor(detector);
			applyScaleStep(detector);
			return true;
		}
		
		private void applyScaleStep(ScaleGestureDetector detector) {
			// Skipped during a one-finger pan. Otherwise it drops any pending single-finger
			// gesture and sends one zoom step about the pinch focus to the host thread.
			if (panningY || panningX) return;
			if (touchDownPoint != null) {
				resetGesture();
			}
			final float scale = clampScaleFactor(detector);
			final float zoomCenterX = detector.getFocusX();
			final float zoomCenterY = detector.getFocusY();
			app.getThreadController().callSoon(() -> {
				applyZoom(scale, zoomCenterX, zoomCenterY);
				return null;
			});
		}
		
		private float clampScaleFactor(ScaleGestureDetector detector) {
			// Limits each step to the range 0.9 to 1.1. A detector factor of 1.25 becomes 1.1 and
			// 0.8 becomes 0.9, so one event changes the zoom by at most 10 percent.
			float scale = detector.getScaleFactor();
			if (scale < 0.9f) {
				return 0.9f;
			}
			
			if (scale > 1.1f) {
				return 1.1f;
			}
			return scale;
		}
			
		public float scaleThreshold;
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			float scale = clampScaleFactor(detector);
			scaleThreshold = DisplayConfig.touchSlop * 2;
			
			AppLog.log("gesture.onScaleBegin(), scale=" + scale);
			// Turning on scalingGesture before the first step lets updateLandscapeTransforming
			// mark the landscape as transforming.
			setScalingGesture(true);
			applyScaleStep(detector);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			float scale = clampScaleFactor(detector);
			// The final step is applied first, then scalingGesture is cleared, which can end
			// transforming and save the transform.
			applyScaleStep(detector);
			
			setScalingGesture(false);
			AppLog.log("gesture.onScaleEnd(), scale=" + scale);
		}
		
	};

	
	/**
	 * True after a second down within the timer's run; the following up counts as a double tap if
	 * the timer is still running.
	 */
	private boolean pendingTap = false;
	/**
	 * Set when a down comes during a pending tap or a pan, so the tick of the restarted timer is
	 * not reported as a single tap.
	 */
	private boolean skipNextTimer = false;
	private Listener timerListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			handleTimer((Event)e);
		}
		
		public void handleTimer(Event event) {
			// A tick with no skip flag and no finger down is a single tap.
			if (skipNextTimer) {
				skipNextTimer = false;
				return;
			}
			if (scrolling) {
				return;
			}
			onSingleTap();
		}
	};
	
	public TouchController(AppController host, Stage view) {
		this.app = host;
		this.gameView = view;
	}

	public void start() {
		// Setup is deferred to the main thread controller; if stop() came first, disposed makes
		// setup() do nothing.
		Engine.getInstance().mainThreadController.callSoon(() -> {
			setup();
			return null;
		});
	}

	private void setup() {
		if (disposed) return;
		gestureStarted = true;
		this.gestureDetector = new GestureDetector(this.app.getContext(), flingListener);
		this.scaleDetector = new ScaleGestureDetector(this.app.getContext(), scaleListener);
		// From KitKat on, quick scale (double tap and drag) is turned off unless
		// BuildFlags.debugMode is set, so a double tap does not start a scale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !BuildFlags.debugMode) {
			this.scaleDetector.setQuickScaleEnabled(false);
		}
		this.app.getView().component.createdEvent.add(touchListener);
		this.panTracker = new PanTracker();
		panTracker.onPan.add(panListener);
		this.longPressTimer = new RsTimer(ViewConfiguration.getDoubleTapTimeout(), 1);
		this.longPressTimer.getTickSignal().add(timerListener);
	}

	public void stop() {
		disposed = true;
		// Throws if the app or its view is already null, because the surface component is read now
		// and its listener is released later on the main thread.
		if (this.app == null) throw new RuntimeException("myApp is null");
		if (this.app.getView() == null) throw new RuntimeException("myApp.getView() is null");
		this.gestureDetector = null;
		this.scaleDetector = null;
		AppSurfaceView component = this.app.getView().component;
		Engine.getInstance().mainThreadController.callSoon(() -> {
			teardown(component);
			return null;
		});
	}

	private void teardown(AppSurfaceView component) {
		// gestureStarted is set only in setup(), so if setup() never ran there is nothing to
		// release.
		if (!gestureStarted) return;
		this.longPressTimer.stop();
		this.longPressTimer = null;
		component.createdEvent.remove(this.touchListener);
		this.panTracker.onPan.remove(this.panListener);
		this.panTracker.dispose();
		this.panTracker = null;
	}

	public void requestCancelPan() {
		Engine.getInstance().mainThreadController.callSoon(() -> {
			cancelPan();
			return null;
		});
	}
	
	private void cancelPan() {
		if (this.panTracker != null) {
			this.panTracker.cancel();
		}
	}
	
	private void onFingerDown(MotionEvent event) {
		this.scrolling = true;
		this.ignoreTouch = false;
		int index = MotionEventCompat.getActionIndex(event);
		final float mx = event.getX(index);
		final float my = event.getY(index);
		// The coordinates come from the action index, while the tracked id is always pointer 0's.
		this.activePointerId = event.getPointerId(0);
		this.touchDownPoint = new Point2(mx, my);
		this.panTracker.cancel();
		// A down during a pending tap or a pan only sets skipNextTimer and clears the pending tap.
		// Otherwise, a timer that is still running makes this the second tap of a double tap. The
		// timer is restarted in both branches.
		if ((this.pendingTap) || (this.panningX) || (this.panningY)) {
			skipNextTimer = true;
			this.pendingTap = false;
		} else {
			this.pendingTap = this.longPressTimer.isRunning();
		}
		this.panTracker.onTouchDown(event);
		if (this.pendingTap) {
			cancelPan();
			this.longPressTimer.stop();
			this.longPressTimer.start();
		} else {
			this.longPressTimer.stop();
			this.longPressTimer.start();
		}
		// The hit test runs on the host thread. A target outside the landscape stage clears
		// touchState.point and sets ignoreTouch back on the main thread, unless the app is
		// disposing, so the rest of this touch is dropped.
		this.app.getThreadController().callSoon(() -> {
			onTouchDown(mx, my);
			this.hitTarget = ((TouchHandler)this.gameView.getInteractionManager()).findTarget(mx, my);
			YoStage view = this.app.getView().currentView.stage;
			if ((this.hitTarget != null) && (!DisplayUtil.INSTANCE.isDescendant(view, this.hitTarget))) {
				touchState.point = null;
				Engine.getInstance().mainThreadController.callSoon(() -> {
					if (!this.app.isDisposing()) {
						this.ignoreTouch = true;
					}
					return null;
				});
			} else {
				touchState.point = new Point2(mx, my);
			}
			return null;
		});
	}
	
	private void onTouchDown(final float mx, final float my) {
	}

	private DisplayObject hitTarget;

	/**
	 * True when the last down hit a display object that is not inside the landscape stage; pan
	 * signals are then not dispatched.
	 */
	private boolean isForeignTarget() {
		return hitTarget != null && !DisplayUtil.INSTANCE.isDescendant(app.getView().currentView.stage, hitTarget);
	}

	private void onFingerMove(MotionEvent event) {
		// Moves are ignored during a pending double tap and after a down on a foreign target.
		if ((this.ignoreTouch) || (this.pendingTap)) {
			return;
		}
		int index = event.findPointerIndex(this.activePointerId);
		// -1 means the tracked pointer is not in this event.
		if (index == -1) {
			return;
		}

		if (index >= event.getPointerCount()) {
			AppLog.assertFailed(
					"unexpected pointer index, index=" + index + ", pointerCount=" + event.getPointerCount() + ", myActivePointerId=" + this.activePointerId);
			return;
		} 
		float x = 0;
		float y = 0;
		
		try {
			x = event.getX(index);
			y = event.getY(index);			
		} catch (Exception e) {
			if (BuildFlags.profilingEnabled) {
				throw new RuntimeException("2, unexpected pointer index, index=" + index + ", pointerCount=" + event.getPointerCount() + ", e2...\n" +
							ObjectUtils.stackTraceToString(e));
			}
			return;
		}
		// Only a lone pointer with id 0 drives panning, so moves with a second finger never reach
		// handleFingerMove.
		singleFinger = event.getPointerCount() == 1 && (event.getPointerId(0) == 0);
		if (singleFinger) {
			handleFingerMove(event, x, y);
		}
		
	}
	
	private void handleFingerMove(MotionEvent event, float x, float y) {
		boolean didStartX = false;
		boolean didStartY = false;
		boolean panXMoved = false;
		// Direction is decided once per gesture, when the finger is more than touchSlop from the
		// down point. Horizontal wins when |dx| > |dy|, and any upward move also starts an X pan.
		// For example, with slop 8, dx=3 and dy=-10 gives d≈10.4 and an X pan, while dx=3 and
		// dy=10 gives a Y pan.
		if ((this.touchDownPoint != null) && (!this.panningX) && (!this.panningY)) {
			float dx = x - this.touchDownPoint.getX();
			float dy = y - this.touchDownPoint.getY();
				
			double d = Math.sqrt(dx * dx + dy * dy);
			if (d > DisplayConfig.touchSlop) {
				if ((Math.abs(dx) > Math.abs(dy)) || (dy < 0.0f)) {
					this.panningX = true;
				} else {
					this.panningY = true;
				}
			}
			if ((this.panningX) || (this.panningY)) {
				didStartY = this.panningY;
				didStartX = this.panningX;
				// Starting a pan stops the timer so its tick can't report a single tap.
				this.longPressTimer.stop();
			}
		}
		if (this.panningX) {
			panXMoved = true;
			// Deltas are incremental because x advances on each move. Moving from x=100 to 130 and
			// then to 145 schedules 30 and then 15.
			float dx = x - this.touchDownPoint.getX();
			this.touchDownPoint.setX(x);
			schedulePanX(dx);
			this.panTracker.onTouchMove(event);
		}
		boolean didMoveY = this.panningY;
		PointerEvent e = new PointerEvent(event, System.currentTimeMillis());

		boolean _didStartX = didStartX;
		boolean _didStartY = didStartY;
		boolean _didMoveY = didMoveY;

		// Start and move signals go out on the host thread. They are skipped when the touch hit a
		// foreign target or touchState.point is unset.
		app.getThreadController().callSoon(() -> {
			if (isForeignTarget()) return null;
			if (touchState.point == null) return null;
			if (_didStartX) {
				panXStartSignal.dispatch(null);
			}
			if (_didStartY) {
				panYStartSignal.dispatch(null);
			}
			touchState.moved = didMoveY;
			if (_didMoveY) {
				panYMoveSignal.dispatch(e);
			}
			return null;
		});
	}	
	
	private void applyZoom(float scale, final float focalX, final float focalY) {
		// Multiplies the current zoom by the clamped step around the focal point, so zoom 2.0 with
		// step 1.1 becomes 2.2. Nothing happens while the view has no default transform.
		LandscapeView view = app.getView().currentView.stage.getLandscape().getView();
		LandscapeTransform transform = view.getDefaultTransform();
		if (transform == null) return;
		view.setZoom(view.getZoom() * scale, focalX, focalY);
	}

	private void applyPan(float dx, float dy) {
		LandscapeView view = app.getView().currentView.stage.getLandscape().getView();
		LandscapeTransform transform = view.getDefaultTransform();
		if (transform == null) return;
		view.shiftPan(dx, dy);
	}
	
	private void onFingerUp(MotionEvent event) {
		if (this.ignoreTouch) return;

		this.panTracker.onTouchUp(event);
		
		if (this.scrollingPan) {
			setScrollingPan(false);
		}
		this.scrolling = false;
		this.touchDownPoint = null;
		// Pan flags are read before they are cleared, so dispatchPanEnd still knows which pans
		// ended.
		final boolean didEndX = this.panningX;
		if (this.panningX) {
			this.panTracker.finishPan();
			this.panningX = false;
		}
		final boolean didEndY = this.panningY;
		if (this.panningY) {
			this.panningY = false;
		}
		// If the timer is still running at this up, the pending tap is a double tap. The timer is
		// stopped so it can't also report a single tap.
		if (this.pendingTap) {
			if (this.longPressTimer.isRunning()) {
				this.longPressTimer.stop();
				onDoubleTap();
			}
			this.pendingTap = false;
		}
		dispatchPanEnd(didEndX, didEndY);
	}

	/**
	 * Leaves pendingTap and the timer alone and sends no end signals. It is used when a two-finger
	 * scroll or a pinch takes over.
	 */
	private void resetGesture() {
		this.touchDownPoint = null;
		this.scrolling = false;
		this.panningY = false;
		this.panningX = false;
	}

	private void onTouchCancel(MotionEvent event) {
		if (this.ignoreTouch) return;
		this.panTracker.onTouchCancel(event);
		if (this.scrollingPan) {
			setScrollingPan(false);
		}
		this.touchDownPoint = null;
		final boolean didEndX = this.panningX;
		final boolean didEndY = this.panningY;
		this.panningX = false;
		this.panningY = false;
		dispatchPanEnd(didEndX, didEndY);
	}

	/** Ends the pans on the controller thread, skipped when the touch hit a non-landscape target. */
	private void dispatchPanEnd(boolean didEndX, boolean didEndY) {
		this.app.getThreadController().callSoon(() -> {
			if (isForeignTarget()) return null;
			touchState.point = null;
			if (didEndX) {
				panXEndSignal.dispatch(null);
			}
			if (didEndY) {
				touchState.moved = false;
				panYEndSignal.dispatch(null);
			}
			return null;
		});
	}

	private void onPointerIgnored(MotionEvent event) {
		if (!this.ignoreTouch) return;
	}

	private void onPointerUp(MotionEvent event) {
		if (this.ignoreTouch) return;
		int index = event.getActionIndex();
		if (this.touchDownPoint == null) {
			return;
		}
		int pointerId = event.getPointerId(index);
		if (this.activePointerId != pointerId) {
			return;
		}
		if (event.getPointerCount() == 0) return;
		
		// When the tracked finger lifts, tracking moves to the other of the first two pointers.
		// touchDownPoint jumps to that pointer's position so the next delta starts from there.
		int newPointerIndex = index == 0 ? 1 : 0;
		
		this.touchDownPoint.setX(event.getX(newPointerIndex));
		this.touchDownPoint.setY(event.getY(newPointerIndex));
		
		this.activePointerId = event.getPointerId(newPointerIndex);
	}

	private void onDoubleTap() {
		if ((this.ignoreTouch) || (!this.enabled)) {
			return;
		}
		Runnable task = () -> {
			if (this.hitTarget != null) return;
			this.app.getViewController().resetToDay();
		};
		app.getThreadController().post(task);
	}
	
	private void schedulePanX(final float dx) {
		// ignoreTouch is checked on the host thread when the task runs, not when it is scheduled.
		Runnable task = () -> {if (!ignoreTouch) applyPanDelta(dx);};
		this.app.getThreadController().post(task);
	}

	private void applyPanDelta(float dx) {
		// Mirrored layouts flip the sign, so the same drag scrubs time the other way. The deferrer
		// is flushed afterwards so the new time is applied at once.
		if (LocaleManager.mirrorLayout) {
			dx = -dx;
		}
		scrubTime(dx);
		ControllerRegistry.instance.currentController().getDeferrer().flush();
	}

	private void scrubTime(float dx) {
		MomentHolder model = this.app.getModel();
		// Pixels become inches through DisplayConfig.dpi, and each inch moves time by scale hours
		// (5 unless a debug option supplies AppLog.defaultScale). For example, dpi 320 and dx 160
		// give 0.5 inch, and 5 * 3600000 * 0.5 = 9,000,000 ms moves time 2.5 hours forward.
		float x = dx / DisplayConfig.dpi;
		float scale = 5;
        if (HostDebugOptions.isEnabled() && !Float.isNaN(AppLog.defaultScale)) {
            scale = AppLog.defaultScale;
        }
		long millis = (long) (scale * 3600000f);
		long advance = (long) (millis * x);
		long time = model.getMoment().moment.getTime();
		long localTime = time + advance;
		this.app.getViewController().setTimeMs(localTime);
	}

	private void setScrollingPan(boolean value) {
		// Repeated values are ignored, so updateLandscapeTransforming runs only on a real change
		// of scrollingPan or scalingGesture.
		if (this.scrollingPan == value) return;
		this.scrollingPan = value;
		updateLandscapeTransforming();
	}

	private void setScalingGesture(boolean value) {
		if (this.scalingGesture == value) return;
		this.scalingGesture = value;
		updateLandscapeTransforming();
	}


	private void updateLandscapeTransforming() {
		boolean b = (this.scrollingPan) || (this.scalingGesture);
		Runnable task = () -> {
			if (this.transforming == b) return;
			this.transforming = b;
			// When transforming ends, the view's transform is copied into the landscape info for
			// the stage orientation (1 when not portrait, 2 when portrait). The info and the
			// collection are then applied on the main thread.
			if (!b) {
				LandscapeInfo info;
				int orientation = !this.gameView.isPortrait() ? 1 : 2;
				Landscape landscape = this.app.getView().currentView.stage.getLandscape();
				LandscapeView view = landscape.getView();
				if (view.getDefaultTransform() == null) return;
				info = landscape.info;
				LandscapeViewInfo.OrientationInfo orientationInfo = info.getOrientationInfo(orientation);
				if (orientationInfo.transform == null) {
					orientationInfo.transform = new LandscapeTransform();
				}
				LandscapeTransform transform = view.getTransform();
				
				if (transform != null) {
					orientationInfo.transform.assign(transform);
				}
				Engine.getInstance().mainThreadController.callSoon(() -> {
					info.invalidateAll();
					info.apply();
					LandscapeInfoCollection.geti().apply();
					return null;
				});
			}
			// Dispatched after each change of transforming, except when the ending path finds no
			// default transform and returns early.
			this.landscapeTransformSignal.dispatch(null);
		};
		this.app.getThreadController().post(task);
		AppLog.log("LandscapeTransforming change, b=" + b);
	}

	/**
	 * Drops the gesture in progress: pans, scrolling and a pending tap end without their end
	 * signals.
	 */
	public void reset() {
		this.panningX = false;
		this.panningY = false;
		this.scrolling = false;
		this.touchDownPoint = null;
		this.pendingTap = false;
		if (this.longPressTimer != null && this.longPressTimer.isRunning()) {
			this.longPressTimer.stop();
		}
	}

	public boolean isLandscapeTransforming() {
		return this.transforming;
	}
	
	private void onSingleTap() {
		if (!this.enabled) return;
		// A single tap runs the host controller's onGameReady callback on the host thread.
		this.app.getThreadController().callSoon(() -> {
			this.app.getController().onGameReady.run();
			return null;
		});
	}
	
	public Point2 getTouchPoint() {
		// The flush runs queued hit-test and pan callbacks first, so touchState reflects them when
		// read.
		this.app.getThreadController().flush();
		return this.touchState.point;
	}
	
	public boolean isMoved() {
		this.app.getThreadController().flush();
		return this.touchState.moved;
	}
	
}
