/*
 * Turns the landscape wind speed into a clamped, smoothed value that its lantern children read as
 * swing bias. Attach stores the value and subscribes to wind changes. Each change recomputes the
 * value before refreshing every LanternPart child, so children read the new value. Detach
 * unsubscribes.
 */
package yo.lib.gl.a.c.house;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.pendulum.PendulumMath;

import yo.lib.gl.landscapes.windy.WindyLandscape;
import yo.lib.gl.stage.landscape.LandscapePart;

public class HousePart extends LandscapePart {
	private float smoothedSpeed;
	private Listener<Event> windListener = event -> {
		updateSpeed();
		for (int i = 0; i < myChildren.size(); i++) {
			LandscapePart part = myChildren.get(i);
			if (!(part instanceof LanternPart)) continue;
			LanternPart laternPart = (LanternPart)part;
			laternPart.refresh();
		}
	};
	
	public HousePart () {
		super("house_mc");
		for (int i=0; i<1; i++) {
			add(new LanternPart("lantern" + (i+1) + "_mc"));
		}
	}
	
	@Override
	protected void doStart() {
		
	}

	@Override
	protected void doAttach() {
		updateSpeed();
		((WindyLandscape)myLandscape).getWind().onChange.add(this.windListener);
	}
	
	@Override
	protected void doDetach() {
		((WindyLandscape)myLandscape).getWind().onChange.remove(this.windListener);
	}

	
	public float getSmoothedSpeed() {
		return smoothedSpeed;
	}

	private void updateSpeed() {
		smoothedSpeed = computeSpeed();
	}
	
	private float computeSpeed() {
		float speed = ((WindyLandscape)myLandscape).getWind().getSpeed();
		float max = 8;
		// Clamps to the range -8..8 while keeping the sign before smoothing, e.g. 12 becomes 8 and
		// -10 becomes -8.
		if (Math.abs(speed) > max) {
			speed = speed > 0 ? max : -max;
		}
		return PendulumMath.smooth(speed, 3);
	}
}
