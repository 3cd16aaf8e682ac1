/*
 * Places the town's second row of buildings in one landscape part at depth 310. The part holds
 * nine houses, a church and a town hall, and a garland is added last. The eighth slot holds a
 * house that also gives off smoke.
 */
package yo.lib.gl.town.secondline;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.landscape.town.townhall.TownHall;

public class SecondLinePart extends LandscapePart {

	public SecondLinePart() {
		super("secondLine");
		// The same depth of 310 is passed to every house and to the church. The town hall takes
		// only a name.
		setDistance(310);
		myYParallaxDistance = 400;
		add(new SecondLineHouse1("second_line_house_1", 310));
		add(new SecondLineHouse2("second_line_house_2", 310));
		add(new SecondLineHouse3("second_line_house_3", 310));
		add(new SecondLineHouse4("second_line_house_4", 310));
		add(new SecondLineHouse5("second_line_house_5", 310));
		add(new SecondLineHouse6("second_line_house_6", 310));
		add(new SecondLineHouse7("second_line_house_7", 310));
		add(new SmokingHouse("second_line_house_8", 310));
		add(new SecondLineHouse9("second_line_house_9", 310));
		add(new Church("church", 310));
		add(new TownHall("town_hall"));
        
        GarlandPart garland = new GarlandPart("GarlandTownhall");
        // Style 2 is set before the garland is added to the part.
        garland.setStyle(2);
        add(garland);
	}

}
