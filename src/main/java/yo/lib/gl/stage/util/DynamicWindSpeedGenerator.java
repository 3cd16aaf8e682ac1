/*
 * Produces a wind speed that wanders randomly around a base value. A timer ticking at the
 * configured fps moves the value from a start point toward a random target in [base − loRadius,
 * base + hiRadius], following the interpolation functor's displacement curve. On arrival it picks
 * a new target, and it dispatches onChange on each moving step. Changing base value, radii or fps,
 * or stopping play, sets myLastValue to NaN, so the next tick restarts from the base value. A
 * debug flag replaces this with a bounded back-and-forth sweep.
 */
package yo.lib.gl.stage.util;

import java.util.Date;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

public class DynamicWindSpeedGenerator {
	private Listener interpolationTick = new Listener<Event>(){
		@Override
		public void onEvent (Event value) {
			if (myIsDebug) {
				debugInterpolationTick();
				return;
			}
			
			// After invalidation, this tick only starts a new segment and dispatches nothing;
			// motion resumes on the next tick.
			if (Float.isNaN(myLastValue)) {
				startInterpolation(myBaseValue);
				return;
			}
			
			if(myLastTime == null) {
				throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
			}
			// Elapsed seconds since the segment began: the functor gives total displacement from
			// the segment start, not a per-tick step.
			float time = new Date().getTime() - myLastTime.getTime();
			time /= 1000;
			float displacement = myInterpolationFunctor.f(time);
			// The functor returns a magnitude, and its sign follows the direction from start to
			// target.
			if (myNextValue - myLastValue < 0) {
				displacement = -displacement;
			}
			myValue = myLastValue + displacement;
			// Overshoot is clamped to the target, which then starts a new segment. Example: start
			// 10, target 12, f(t)=5t². At t=0.6 the displacement is 1.8, giving 11.8; at t=0.7 it
			// is 2.45, which exceeds 2, so the value snaps to 12.
			if (Math.abs(displacement) > Math.abs(myNextValue - myLastValue)) {
				
				myValue = myNextValue;
				dispatchValueChange();
				startInterpolation(myValue);
			} else {
				dispatchValueChange();
			}
		}
	};
	
	private float myNextValue; 
	private boolean myIsDebug = false;
	private float myDebugDv = 0.05f;
	private float myBaseValue = 0;
	private float myHiRaduis = 0;
	private float myLoRadius = 0;
	private float myValue = 0;
	private float myLastValue = Float.NaN;
	private Date myLastTime = null;
	private boolean myIsPlay = false;
	private float myFps = 25;
	private RsTimer myTimer;
	
	public EventDispatcher onChange = new EventDispatcher();
	private InterpolationFunctor myInterpolationFunctor = new SimpleInterpolationFunctor(1, 5);
	
	public DynamicWindSpeedGenerator () {
		setRadius(2);
		// The initial 40 ms equals 1000 divided by the default fps of 25, scaled by
		// AppLog.logScale as validateDelay does.
		myTimer = new RsTimer((long) (40 * AppLog.logScale));
		myTimer.getTickSignal().add(interpolationTick);
	}
	
	public void dispose () {
		myTimer.getTickSignal().remove(interpolationTick);
		myTimer.stop();
	}
	
	private void startInterpolation (float v) {
		myLastValue = v;
		myLastTime = new Date();
		// The target is drawn uniformly from [getMin(), getMax()).
		myNextValue = (float)(getMin() + Math.random() * (getMax() - getMin()));
	}

	public boolean isPlay () {
		return myIsPlay;
	}

	public void setPlay (boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		validateTimer();
	}
	
	private void validateTimer () {
		boolean play = myIsPlay;
		if (myTimer.isRunning() == play) return;
		if (play) {
			myTimer.start();
		} else {
			myTimer.stop();
		}
		// Stopping invalidates the segment, so resuming play starts from the base value instead of
		// an old start time.
		if (!play) {
			invalidateInterpolation();
		}
	}
	
	public float getValue () {
		return myValue;
	}

	public void setBaseValue (float v) {
		if (Float.isNaN(v)) {
			AppLog.assertFailed("v is NaN");
			return;
		}
		if (myBaseValue == v) return;
		myBaseValue = v;
		// The current value jumps to the new base at once, and the old segment is discarded.
		myValue = v;
		invalidateInterpolation();
	}
	
	public float getBaseValue() {
		return myBaseValue;
	}

	public void setRadius (float v) {
		if(myHiRaduis == v && myLoRadius == v) return;
		myHiRaduis = v;
		myLoRadius = v;
		invalidateInterpolation();
	}
	
	public void setHiRadius (float v) {
		if (myHiRaduis == v) return;
		myHiRaduis = v;
		invalidateInterpolation();
	}
	
	public void setLoRadius (float v) {
		if (myLoRadius == v) return;
		myLoRadius = v;
		invalidateInterpolation();
	}

	public void setInterpolationFunctor (InterpolationFunctor value) {
		// Unlike the other setters, this does not invalidate; the running segment continues under
		// the new curve.
		myInterpolationFunctor = value;
	}
	
	private float getMax () {
		return myBaseValue + myHiRaduis;
	}
	
	private float getMin () {
		return myBaseValue - myLoRadius;
	}

	private void invalidateInterpolation () {
		myLastValue = Float.NaN;
	}
	
	
	private void dispatchValueChange () {
		onChange.dispatch(null);
	}
	
	private void debugInterpolationTick () {
		// The debug sweep steps by 0.05 per tick and reverses before |value| would exceed 10.
		if (Math.abs(myValue + myDebugDv) > 10) {
			myDebugDv = -myDebugDv;
		}
		myValue += myDebugDv;
		dispatchValueChange();
	}
	
	public void setFps (float v) {
		if (myFps == v) return;
		myFps = v;
		validateDelay();
		invalidateInterpolation();
	}
	
	private void validateDelay () {
		// For fps 5 and logScale 1 the delay is 200 ms; the result is never below 0.
		long delay = (long) Math.max(0, 1000 / myFps * AppLog.logScale);
		myTimer.setDelay(delay);
	}
	
	public static abstract class InterpolationFunctor {
		public float v;
		public float a;
		
		public InterpolationFunctor (float v, float a) {
			this.v = v;
			this.a = a;
		}
		
		/**
		 * @param time in seconds
		 */
		public abstract float f (float time);
	}
	
	/**
	 * Uniformly accelerated motion: v * t + a * t^2 / 2.
	 */
	public static class SimpleInterpolationFunctor extends InterpolationFunctor {
		
		public SimpleInterpolationFunctor (float v0, float a) {
			super (v0, a);
		}

		@Override
		public float f (float time) {
			return v * time + a * time * time / 2;
		}
		
	}
}
