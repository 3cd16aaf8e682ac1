/*
 * Derives a color interpolator from a fresh SunLevelToSkyGradientInterpolator, keeping its x
 * values and reducing each gradient to one color.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.KeyFrame;
import rs.lib.color.ColorInterpolator;
import rs.lib.color.gradient.GradientStop;

public class SunLevelToAirColorInterpolator extends ColorInterpolator {

	public SunLevelToAirColorInterpolator() {
		super(createInput());
	}

	/**
	 * Pairs each x with the color of the last stop in the matching gradient, so every gradient
	 * must have at least one stop.
	 */
	private static KeyFrame[] createInput() {
		SunLevelToSkyGradientInterpolator sgi = new SunLevelToSkyGradientInterpolator();
		ArrayList<Float> xVctor = sgi.getXVector();
		ArrayList<Object> yVector = sgi.getYVector();
		int size = xVctor.size();
		KeyFrame[] out = new KeyFrame[size];
		for (int i = 0; i < size; i++) {
			float x = xVctor.get(i);
			@SuppressWarnings("unchecked")
			ArrayList<GradientStop> gradient = (ArrayList<GradientStop>)yVector.get(i);
			int color = gradient.get(gradient.size() - 1).color;
			KeyFrame k = new KeyFrame(x, color);
			out[i] = k;
		}
		return out;
	}

}
