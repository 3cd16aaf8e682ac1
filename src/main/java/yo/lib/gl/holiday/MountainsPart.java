/*
 * Builds the mountains part from one snow-capped static object per entry in mountainDistances,
 * keyed "mountain1", "mountain2" and so on, each at its own distance.
 */
package yo.lib.gl.holiday;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
	/**
	 * Public and static: changing this array before construction changes how many mountains are
	 * built and at what distances.
	 */
	public static float[] mountainDistances = new float[] { 8000, 15000 };

	public MountainsPart() {
		super("mountains");
		for (int i = 0; i < mountainDistances.length; i++) {
			float d = mountainDistances[i];
			String key = "mountain" + (i + 1);
			StaticObjectPart mountain = new StaticObjectPart(key, d);
			mountain.snowInWinter = true;
			add(mountain);
		}
	}
}
