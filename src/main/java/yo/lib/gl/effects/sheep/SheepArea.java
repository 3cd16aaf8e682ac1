/*
 * Holds one Polygon outline, given to the constructor and replaceable later through the public
 * field.
 */
package yo.lib.gl.effects.sheep;

import rs.lib.geometry.Polygon;

/**
 * The pasture a sheep flock grazes on: its outline in vector units.
 */
public class SheepArea {
	public Polygon outline;

	public SheepArea(Polygon outline) {
		this.outline = outline;
	}
}
