/*
 * Builds a nine-stop alpha gradient of the stage's mist colour. Each stop's alpha is 1 -
 * exp(-k·d), where d runs linearly from the top distance to the horizon distance. The gradient is
 * cached until invalidate() is called or the air's mist coefficient or colour changes.
 * getAlphaColorForY samples it for a sky y.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.color.AlphaColor;
import rs.lib.color.gradient.GradientStop;
import rs.lib.color.gradient.GradientUtils;

import yo.lib.gl.stage.model.AirModel;

/**
 * The mist over the sky, top to bottom: the sky top is seen through TOP_DISTANCE of air and the
 * horizon through HORIZON_DISTANCE, so the mist thickens downwards. Without mist the gradient is
 * null.
 */
public final class SkyMistCover {
	private static final int STEPS = 8;

	private SkyModel myModel;
	private ArrayList<GradientStop> myGradient;
	private boolean myIsValid = false;
	/**
	 * Starts as NaN, and NaN never equals itself, so the first call always builds the gradient.
	 */
	private float myMistK = Float.NaN;
	private int myMistColor = -1;

	public SkyMistCover(SkyModel model) {
		myModel = model;
	}

	public void dispose() {
		myGradient = null;
	}

	public void invalidate() {
		myIsValid = false;
		// Also tells the sky model, so its mist is refreshed.
		myModel.invalidateMist();
	}

	/**
	 * Mist alpha and colour at a gradient position from 0 (sky top) to 255 (horizon).
	 */
	public static float computeAlpha(float mistK, float position) {
		float distance = SkyModel.TOP_DISTANCE + (SkyModel.HORIZON_DISTANCE - SkyModel.TOP_DISTANCE) * position / 255f;
		// For example, k·d = 1 gives 1 - e^-1, about 0.63. A larger distance always gives more
		// mist.
		return (float) (1 - Math.exp(-mistK * distance));
	}

	public ArrayList<GradientStop> getAlphaGradient() {
		AirModel air = myModel.stageModel.air;
		float k = air.getMistK();
		int color = air.mistColor;
		// Returns the cached gradient, or cached null, while nothing relevant has changed.
		if (myIsValid && k == myMistK && color == myMistColor) return myGradient;
		myIsValid = true;
		myMistK = k;
		myMistColor = color;
		// No mist, or an unknown coefficient, caches null.
		if (k <= 0 || Float.isNaN(k)) {
			myGradient = null;
			return null;
		}
		ArrayList<GradientStop> gradient = new ArrayList<GradientStop>();
		for (int i = 0; i <= STEPS; i++) {
			// Stops fall at 0, 31.875, 63.75 and so on up to 255.
			float position = 255f * i / STEPS;
			gradient.add(new GradientStop(color, position, computeAlpha(k, position)));
		}
		myGradient = gradient;
		return gradient;
	}

	/**
	 * The mist over a point y of the sky (in sky pixels, 0 at the top). Without mist the alpha is 0.
	 */
	public AlphaColor getAlphaColorForY(float y, AlphaColor out) {
		if (out == null) out = new AlphaColor();
		ArrayList<GradientStop> gradient = getAlphaGradient();
		if (gradient == null) {
			out.color = 0xffffff;
			out.alpha = 0;
			return out;
		}
		float height = myModel.getHeight();
		// A height of zero or less samples the horizon end. For example, y 150 in a 600-high sky
		// gives ratio 0.25, position 63.75.
		float ratio = height <= 0 ? 1 : y / height;
		if (ratio < 0) ratio = 0;
		if (ratio > 1) ratio = 1;
		GradientUtils.sampleGradient(gradient, ratio * 255f, out);
		return out;
	}
}
