/*
 * Builds the fixed table that maps a sun level to a list of gradient stops and hands it to the
 * Interpolator base constructor. The list holds seven keyframes in ascending key order: -15, -8,
 * -6, -1, 3, 6 and 25. Each keyframe holds two to four stops whose second argument rises from 0 to
 * 255.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.KeyFrame;
import rs.lib.color.gradient.GradientStop;
import rs.lib.color.gradient.Interpolator;

public final class SunLevelToSkyGradientInterpolator extends Interpolator {

	public SunLevelToSkyGradientInterpolator () {
		super(createInput());
	}

	/**
	 * Keyframes are appended in increasing sun-level order, so the array returned at the end is
	 * already sorted by key.
	 */
	private static KeyFrame[] createInput() {
		ArrayList<KeyFrame> list = new ArrayList<KeyFrame>();
		
		
		ArrayList<GradientStop> stops;

		float FULL_NIGHT_SUN_LEVEL = -12;

		// This offset is added only to the first four keys, so the night and twilight frames sit 3
		// below their named levels, while the last three keys are used as written.
		float SUNRISE_SUNSET = -3;

		float DEEP_TWILIGHT_SUN_LEVEL = -5;

		float TWILIGHT_SUN_LEVEL = -3;

		float NORMAL_DAY_SUN_LEVEL = 2;

		float FULL_DAY_LEVEL = 3;

		float NOON_DAY_LEVEL = 6;

		float CONST_SUN_LEVEL = 25;
		
		stops = new ArrayList<GradientStop>();
			stops.add(new GradientStop(2585, 0));
			stops.add(new GradientStop(6500, 255));
			stops.add(new GradientStop(6500, 255));
		// The key is -12 + -3 = -15, the lowest frame in the table.
		list.add(new KeyFrame(FULL_NIGHT_SUN_LEVEL + SUNRISE_SUNSET, stops));
		
		stops = new ArrayList<GradientStop>();
			stops.add(new GradientStop(2585, 0));
			stops.add(new GradientStop(6495, 125));
			stops.add(new GradientStop(19325, 255));
			stops.add(new GradientStop(19325, 255));
		list.add(new KeyFrame(DEEP_TWILIGHT_SUN_LEVEL + SUNRISE_SUNSET, stops));

		stops = new ArrayList<GradientStop>();
			stops.add(new GradientStop(332835, 0));
			stops.add(new GradientStop(664385, 84));
			stops.add(new GradientStop(1648734, 168));
			stops.add(new GradientStop(10172215, 255));
		list.add(new KeyFrame(TWILIGHT_SUN_LEVEL + SUNRISE_SUNSET, stops));
		
		stops = new ArrayList<GradientStop>();
			stops.add(new GradientStop(79716, 0));
			stops.add(new GradientStop(2115172, 96));
			stops.add(new GradientStop(2115172, 96));
			stops.add(new GradientStop(16351839, 255));
		list.add(new KeyFrame(NORMAL_DAY_SUN_LEVEL + SUNRISE_SUNSET, stops));
		
		stops = new ArrayList<GradientStop>();
			stops.add(new GradientStop(4746901, 0));
			stops.add(new GradientStop(16094051, 255));
			stops.add(new GradientStop(16094051, 255));
		// The key is 3 with no offset, so it follows the -1 frame, which is built from 2 plus -3.
		list.add(new KeyFrame(FULL_DAY_LEVEL, stops));
		
		stops = new ArrayList<GradientStop>();
			stops.add(new GradientStop(350900, 0));
			stops.add(new GradientStop(8897475, 255));
		list.add(new KeyFrame(NOON_DAY_LEVEL, stops));

		stops = new ArrayList<GradientStop>();
			stops.add(new GradientStop(420299, 0));
			stops.add(new GradientStop(9492735, 255));
		list.add(new KeyFrame(CONST_SUN_LEVEL, stops));

		
		return list.toArray(new KeyFrame[list.size()]);
	}
}
