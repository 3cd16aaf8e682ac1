/*
 * Groups four lanterns, lantern1 to lantern4, at distance 225 and keeps a clamped, smoothed wind
 * speed from the landscape's wind model. Attaching computes the speed and subscribes; each change
 * recomputes it and calls updateWind on every Lantern child.
 */
package yo.lib.gl.landscape;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.pendulum.PendulumMath;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.util.DynamicWindModel;

public class LanternWindPart extends LandscapePart {
	private float windSpeed;
	
	private Listener windListener = new Listener() {

		@Override
		public void onEvent(Object event) {
			onWindChange((Event)event);
			
		}
		
		public void onWindChange(Event e) {
			windSpeed = computeWindSpeed();
			int n = myChildren.size();
			for(int i = 0; i < n; ++i){
				LandscapePart child = myChildren.get(i);
				if (child instanceof Lantern) {
					((Lantern)child).updateWind();
				}
			}
		}
	};

	public LanternWindPart () {
		final float DISTANCE = 225f;
		int totalLanterns = 4;
		for(int i=0; i < totalLanterns; i++) {
			String name = "lantern" + (i + 1);
			Lantern lantern = new Lantern(DISTANCE, name);
			add(lantern);
		}
	}
	
	@Override
	protected void doAttach () {
		windSpeed = computeWindSpeed();
		getWindModel().onChange.add(windListener);
	}
	
	@Override
	protected void doDetach () {
		getWindModel().onChange.remove(windListener);
	}
	
	private float computeWindSpeed () {
		// Clamp the wind speed to [-8, 8]
		float base = getWindModel().getSpeed();
		// A speed of -12 becomes -8 and a speed of 5 stays 5, before smoothing with factor 3.
		base = Math.abs(base) > 8 ? 8 * (base > 0 ? 1 : -1) : base;
		return PendulumMath.smooth(base, 3f);
	}
	
	private  DynamicWindModel getWindModel() {
		// The cast requires the landscape to be a NewYearLandscape.
		return ((NewYearLandscape)getLandscape()).getWindModel();
	}
	
	public float getWindSpeed() {
		return windSpeed;
	}
}
