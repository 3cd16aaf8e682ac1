/*
 * Static part for the clip "parkBench", made with 400 and with snowInWinter on.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The park bench by the monument.
 */
public class ParkBenchPart extends StaticObjectPart {
	public ParkBenchPart() {
		super("parkBench", 400);
		snowInWinter = true;
	}
}
