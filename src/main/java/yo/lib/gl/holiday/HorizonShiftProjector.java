package yo.lib.gl.holiday;

import rs.lib.Projector;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.util.FloatFormatter;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * Projector that corrects the position on the street according to the
 * screen y coordinate: below y = 975 (vector units) points are shifted
 * as if they were farther away, between distances 220 and 275.
 * @see LandPart 
 */
public class HorizonShiftProjector extends Projector {
	/**
	 * Any parallax change alters getShift, so owners are told to recompute.
	 */
	private final Listener<Event> parallaxListener = event -> changed.dispatch(null);
	private LandscapeView view;

	public HorizonShiftProjector(LandscapeView view) {
		this.view = view;
		view.onParallaxChange.add(parallaxListener);
	}
	
	@Override
	public void dispose() {
		// Removes the listener added in the constructor so the view no longer keeps this
		// projector.
		view.onParallaxChange.remove(parallaxListener);
	}
	
	@Override
	public float getShift(float x, float y) {
		float baseShift = super.getShift(x, y);
		float vs = view.getVectorScale();
		if (y <= 975 * vs) return baseShift;
		// Maps y linearly from 975 to 1095 vector units onto distance 220 to 275; e.g. y at 1035
		// units gives 247.5.
		float virtualDistance = FloatFormatter.mapRange(y, 975f * vs, 1095f * vs, 220f, 275f);
		LandPart land = view.getLand();
		float landShift = land.projectShiftAtDistance(220).getX();
		float shiftAtVisualDistance = land.projectShiftAtDistance(virtualDistance).getX();
		
		// Only the difference from the land shift at 220 is added, so the shift is continuous
		// where y crosses 975.
		return baseShift + (shiftAtVisualDistance - landShift);
	}
}
