/*
 * Maps intensity keys ("light", "regular", "unknown", "heavy") to rain and snow rendering values,
 * filled once in static initializers; "unknown" gets the same values as "regular".
 */
package yo.lib.model;

import java.util.HashMap;

public class YoStyles {
	public static class RainStyle {
		public float density;
		public float alpha;

		public RainStyle(float density, float alpha) {
			this.density = density;
			this.alpha = alpha;
		}

	}
	public static final HashMap<String, RainStyle> RAIN = new HashMap();
	static {
		RAIN.put("light", new RainStyle(0.07F, 0.8F));
		// One RainStyle instance is shared by "regular" and "unknown", so changing its public
		// fields changes both entries.
		RainStyle regular = new RainStyle(0.3F, 0.7F);
		RAIN.put("regular", regular);
		RAIN.put("unknown", regular);
		RAIN.put("heavy", new RainStyle(1.0F, 0.6F));
	}

    public static final HashMap<String, Float> SNOW_DENSITIES = new HashMap();
    static {
        SNOW_DENSITIES.put("light", 0.1f);
        SNOW_DENSITIES.put("regular", 0.5f);
        SNOW_DENSITIES.put("unknown", 0.5f);
        SNOW_DENSITIES.put("heavy", 1f);
    }
}
