/*
 * Builds the mountains layer from five static parts, mountain1_mc to mountain5_mc. Each part is
 * placed at its matching distance from 750 to 7000 and uses that distance as parallax. The third
 * part is a MountainPart, and a smoke part is added after all five.
 */
package yo.lib.gl.a.c.scenery;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
	public static float[] distances = new float[] {750, 1500, 3000, 5000, 7000};
	public MountainsPart() {
		super("mountains_mc");
		for (int i=0; i<distances.length; i++) {
			String id = "mountain" + (i+1) + "_mc";
			StaticObjectPart part;
			if (i + 1 == 3) {
				part = new MountainPart(id, distances[i]);
			} else {
				part = new StaticObjectPart(id, distances[i]);
			}
			boolean snow = true;
			if (i + 1 == 3 || i + 1 == 4) {
				snow = true;
			}
			part.snowInWinter = snow;
			part.setParallaxDistance(distances[i]);
			add(part);
		}
		add(new SmokePart());
	}
}
