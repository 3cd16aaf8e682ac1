/*
 * Assembles the town block at distance 300. It creates the living, church, cinema, town hall,
 * school, apartment and empty houses, keeps each in a public field and adds each one as a visible
 * child. A flag symbol is added as a hidden, non-interactive static part, while FlagPart draws the
 * flag that is actually shown.
 */
package yo.lib.gl.americana.house;

import yo.lib.gl.landscape.town.townhall.TownHall;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class TownBlock extends LandscapePart {

	public LivingHouse firstHouse;
	public ChurchHouse churchPart;
	public CinemaHouse cinemaPart;
	public TownHall townHallPart;
	public GarlandHouse schoolPart;
	public ApartmentHouse secondHouse;
	public EmptyHouse thirdHouse;

	public TownBlock(String landscapeId) {

		super(landscapeId);

		setDistance(300);

		// Each house uses distance 310; the town hall is constructed with no distance argument.
		firstHouse = new LivingHouse("second_line_house_1", 310);
		add(firstHouse);
		firstHouse.setVisible(true);

		churchPart = new ChurchHouse("church", 310);
		add(this.churchPart);
		this.churchPart.setVisible(true);

		cinemaPart = new CinemaHouse("cinema", 310);
		this.add(this.cinemaPart);
		this.cinemaPart.setVisible(true);

		townHallPart = new TownHall("town_hall");
		this.add(this.townHallPart);
		this.townHallPart.setVisible(true);

		StaticObjectPart flagPart;
		flagPart = new StaticObjectPart("flag", 310);
		flagPart.interactive = false;
		flagPart.setVisible(false);
		this.add(flagPart);
		
		this.add(new FlagPart("flag2", 310));

		schoolPart = new GarlandHouse("school", 310);
		this.add(this.schoolPart);
		this.schoolPart.setVisible(true);

		secondHouse = new ApartmentHouse("second_line_house_2", 310);
		this.add(this.secondHouse);
		this.secondHouse.setVisible(true);

		thirdHouse = new EmptyHouse("second_line_house_3", 310);
		this.add(this.thirdHouse);
		this.thirdHouse.setVisible(true);

	}

}
