/*
 * String constants for the climate kinds, compared as exact strings; no logic lives here.
 */
package yo.lib.model.location.climate;

/**
 * Climate kinds a landscape can declare.
 */
public class ClimateUtil {
	public static final String TEMPERATE = "temperate";
	public static final String MEDITERRANIAN = "mediterranian";
	public static final String TROPICAL = "tropical";
	public static final String POLAR = "polar";
}
