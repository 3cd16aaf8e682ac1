/*
 * Builds the airport landscape from a static runway object, a cars part and a planes part, placing
 * cars and planes at vertical offset 865.
 */
package yo.lib.gl.airport;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class AirportPart extends LandscapePart {
	private final PlanesPart planes;

	public AirportPart() {
		LandscapePart p;
		p = new StaticObjectPart("runaway_mc", 200);
		add(p);
		p = new CarsPart("cars", "ground_mc");
		p.vectorY = 865;
		add(p);
		
		planes = new PlanesPart("planes", "ground_mc");
		planes.vectorY = 865;
		add(planes);
	}
	
	public PlanesPart getPlanes() {
		return planes;
	}
}
