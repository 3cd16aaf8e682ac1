/*
 * Sets up the walking horse part with a 1.5 distance scale and, on each start, two walking strips
 * at y 865 separated by a gap from 320 to 468.
 */
package yo.lib.gl.landscape2;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;

public class DefaultWalkingHorsesPart extends WalkingHorsesPart {
	public DefaultWalkingHorsesPart(String name) {
		super(name);
		this.distanceScale = 1.5f;
	}

	@Override
	protected void doStart() {
		super.doStart();
		ArrayList<HorseWalkingArea> areas = new ArrayList<>();
		HorseWalkingArea area = new HorseWalkingArea();
		// The left strip is entered only from its left edge, the right strip only from its right.
		area.leftEntrance = true;
		area.rightEntrance = false;
		area.leftBorder = 0;
		area.rightBorder = 320;
		area.y = 865;
		areas.add(area);
		area = new HorseWalkingArea();
		area.leftEntrance = false;
		area.rightEntrance = true;
		area.leftBorder = 468;
		area.rightBorder = 960;
		area.y = 865;
		areas.add(area);
		this.areas = areas;
	}
}
