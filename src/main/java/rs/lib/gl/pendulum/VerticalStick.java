/*
 * Simulates a damped, spring-driven angle in degrees on a fixed-rate timer and mirrors it as the
 * rotation of a target display object. Each tick integrates the angle Verlet-style from the
 * previous angle, a torque toward the bias and the damping factor. The result is clamped between
 * -90 and maxAngle with a bounce, a change event is dispatched when the angle moves, and the
 * target is rotated in radians. The timer runs only while enabled and dirty: changing stiffness,
 * bias or damping marks it dirty, and tick clears dirty once motion falls below a threshold, so
 * the stick sleeps at rest.
 */
package rs.lib.gl.pendulum;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

public class VerticalStick {
	/**
	 * Registered in the constructor and removed in dispose; a tick arriving after dispose is
	 * logged and ignored.
	 */
	private Listener tickListener = new Listener() {
		@Override
		public void onEvent (Object o) {
			onTick((Event)o);
		}
		
		public void onTick (Event e) {
			if (disposed) {
				AppLog.logSevere("VerticalStick.tick(), the object instanceof already disposed");
				return;
			}
			
	        tick(); 
	        applyRotation();
		}
	};
	
	/**
	 * Shared by all instances; 25 gives a time step of 0.04 s.
	 */
	private static float fps = 25;
	private boolean enabled = false;
	/**
	 * True while the simulation still needs ticks; it starts false, so a new stick stays idle
	 * until a parameter changes.
	 */
	private boolean dirty = false;
	private float stiffness = 1;
	private float damping = 0.8f;
	private float bias = 0;
	private float angle = 0;
	private float timeStep = 0;
	private float lastAngle = 0;
	private String name;
	
	protected DisplayObject target;
	
	/**
	 * Upper clamp in degrees; the lower clamp is fixed at -90.
	 */
	public 	float maxAngle = 90f;
	
	private boolean disposed = false;
	
	/**
	 * Dispatched with a null payload each time the angle actually changes.
	 */
	public EventDispatcher changeDispatcher;
	
	private RsTimer timer;
	
	public VerticalStick() {
		this(null);
	}
	
	public VerticalStick(DisplayObject target) {
		this.target = target;
		this.changeDispatcher = new EventDispatcher();
		
	    // Time Step 
	    timeStep = 1 / fps;
		
		// Example: 0.04 s gives 40 ms, then multiplied by AppLog.logScale.
		long frameInterval = (long)(Math.max(0, timeStep * 1000) * AppLog.logScale);
		timer = new RsTimer(frameInterval);
		timer.getTickSignal().add(tickListener);
		
		enabled = true;
		updateTimer();
	}
	
	public void dispose() {
		timer.getTickSignal().remove(tickListener);
		timer.stop();
		disposed = true;
	}
	
	private void tick() {
        // -90 is kept as the result when the candidate falls below the lower limit.
        float next = -90f;
        float acceleration = computeTorque();
        // lastAngle stores the previous angle, so delta is the last frame's change (Verlet-style
        // integration).
        float delta = angle - lastAngle;
        // Example: angle 10, stiffness 1, bias 0 gives acceleration -10 and step -10 * 0.04 * 0.04
        // = -0.016.
        float step = acceleration * timeStep * timeStep;
        float previousAngle = angle;
        // velocity, acceleration, damping
        float candidate = damping * delta + step + angle;
        lastAngle = previousAngle;
        
        boolean hit = true;
        
        // bounce back from the limits
        if (candidate > maxAngle) {
        	next = maxAngle;
        	// Mirrors the previous angle around the limit so the next delta points inward:
        	// maxAngle 90, previous 88 gives lastAngle 92, then delta 90 - 92 = -2.
        	lastAngle = next - lastAngle + next;
    	}
        else if (candidate < -90f) {
        	lastAngle = -90f - lastAngle + -90f;
    	}
        else {
        	hit = false;
        	next = candidate;
        }
        
        setAngle(next);

        // Because && binds tighter than ||, this stops on tiny delta plus step, or on tiny delta
        // while pressed against a limit.
        if (Math.abs(delta) + Math.abs(step) < 0.01f || Math.abs(delta) < 0.01f && hit) {
        	dirty = false;
        	updateTimer();
        }
    }
	
    private float computeTorque() {
        // The angle settles where stiffness * angle equals bias, so bias 20 with stiffness 2 rests
        // at 10 degrees.
        return -angle * stiffness + bias;
    }

    private void applyRotation() {
        applyAngle(angle);
    }
    
    protected void applyAngle (float value) {
    	if (target != null) {
    		// The angle is kept in degrees and converted to radians only here.
    		target.setRotation((float) (value * Math.PI / 180.0));
    	}
    }

	public DisplayObject getTarget() {
		return target;
	}

	public void setTarget(DisplayObject target) {
		this.target = target;
        // Applies the current angle at once, without waiting for a tick.
        applyRotation();
	}
	
    public void setStiffness(float stiffness) {
    	if (this.stiffness != stiffness) {
	        this.stiffness = stiffness;
	        dirty = true;
	        updateTimer();
    	}
    }

    public void setBias(float bias) {
    	if (this.bias != bias) {
	        this.bias = bias;
	        dirty = true;
	        updateTimer();
    	}
    }

    public void reset() {
        // Setting lastAngle equal to angle zeroes the implied velocity, so the next tick starts
        // from rest.
        setAngle(0);
        lastAngle = angle;
        applyRotation();
    }
	
	public void setDamping(float damping) {
		// Unlike the other setters, this marks dirty even when the value is unchanged.
		this.damping = damping;
        dirty = true;
        updateTimer();
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			updateTimer();
		}
	}
	
	private void updateTimer() {
		boolean running = enabled && dirty;
		if (timer.isRunning() != running) {
			if (running) 
				timer.start();
			else
				timer.stop();
		}
	}

	private void setAngle(float value) {
		// Equal values dispatch nothing, so listeners see only real changes.
		if (angle != value) {
			angle = value;
			changeDispatcher.dispatch(null);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

}
