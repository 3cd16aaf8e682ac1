/*
 * Derives one scene visibility distance from the reported Visibility and, as a fallback, from the
 * mist of the WeatherSky given to the constructor. validate() computes the distance and error and
 * caches them, and resolveDistance() only returns that cached result. So validate must run again
 * after raw or the sky changes; set and interpolate change raw and then revalidate.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Visibility for the scene: the reported (raw) visibility when there is one, otherwise an estimate
 * from the mist in the sky. The distance is in meters; NaN means clear air (no mist to draw).
 */
public class SmartVisibility extends YoDataEntity {
	public static final float FOG_DISTANCE = 500;
	public static final float MIST_DISTANCE = 2000;
	public static final float HAZE_DISTANCE = 5000;

	public final Visibility raw = new Visibility();
	private final WeatherSky mySky;
	private float myDistance = Float.NaN;

	public SmartVisibility(WeatherSky sky) {
		mySky = sky;
	}

	@Override
	public void clear() {
		super.clear();
		raw.clear();
		myDistance = Float.NaN;
	}

	public void set(SmartVisibility source) {
		raw.set(source.raw);
		validate();
	}

	public void setUnlimited(boolean value) {
		raw.setUnlimited(value);
	}

	/**
	 * Blends the reported distance toward the target's; unlimited counts as the end of the blend.
	 */
	public void interpolate(SmartVisibility target, float phase) {
		float from = raw.getDistance();
		float to = target.raw.getDistance();
		// With both distances known the blend is linear, e.g. 1000 to 3000 at phase 0.25 gives
		// 1500. Otherwise the target is taken whole once the phase reaches 1, or at once when this
		// side reports nothing.
		if (!Float.isNaN(from) && !Float.isNaN(to)) {
			raw.setDistance(from + (to - from) * phase);
		} else if (phase >= 1 || !raw.isProvided()) {
			raw.set(target.raw);
		}
		validate();
	}

	public void validate() {
		// A reported value wins over the mist estimate; unlimited gives NaN, which is drawn as
		// clear air.
		if (raw.isProvided() && raw.error == null) {
			error = null;
			myDistance = raw.isUnlimited() ? Float.NaN : raw.getDistance();
			return;
		}
		String mistType = mySky.mist.have() ? mySky.mist.type : null;
		if (mistType == null) {
			error = "notProvided";
			myDistance = Float.NaN;
			return;
		}
		error = null;
		if ("fog".equals(mistType)) {
			myDistance = FOG_DISTANCE;
		} else if ("haze".equals(mistType)) {
			myDistance = HAZE_DISTANCE;
		} else {
			myDistance = MIST_DISTANCE;
		}
	}

	public float resolveDistance() {
		return myDistance;
	}

	@Override
	public String toString() {
		return "raw=" + raw + ", distance=" + myDistance;
	}
}
