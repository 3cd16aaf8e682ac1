/*
 * Builds a mountains part with one static parallax layer per entry of distances, named
 * mountain1_mc onward; e.g. index 0 gives mountain1_mc at distance 1000, and the five entries give
 * five layers.
 */
package yo.lib.gl.mediterranean;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
	public static float[] distances = new float[] { 1000, 2000, 5000, 7000, 10000 };

	public MountainsPart() {
		super("mountains_mc");
		StaticObjectPart o;
		for (int i = 0; i < distances.length; i++) {
			float distance = distances[i];
			String name = "mountain" + (i + 1) + "_mc";
			o = new StaticObjectPart(name, distance);
			o.setParallaxDistance(distance);
			add(o);
		}
	}

}
