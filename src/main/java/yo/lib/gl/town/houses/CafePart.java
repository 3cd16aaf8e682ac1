/*
 * Groups the cafe house with its outdoor furniture: four chairs and two tables, all static parts
 * at the cafe's distance of 245.
 */
package yo.lib.gl.town.houses;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class CafePart extends LandscapePart {

	public CafeHouse cafeHouse = new CafeHouse("cafe", 245);

	public CafePart() {
		super(null);
		super.add(this.cafeHouse);
		// The house's visibility is copied once, at construction.
		this.cafeHouse.setVisible(this.isVisible());

		StaticObjectPart chair;
		chair = new StaticObjectPart("cafeChair1", 245);
		super.add(chair);
		chair = new StaticObjectPart("cafeChair2", 245);
		super.add(chair);

		StaticObjectPart table;
		table = new StaticObjectPart("cafeTable1", 245);
		super.add(table);

		chair = new StaticObjectPart("cafeChair3", 245);
		super.add(chair);
		chair = new StaticObjectPart("cafeChair4", 245);
		super.add(chair);

		table = new StaticObjectPart("cafeTable2", 245);
		super.add(table);
	}
}
