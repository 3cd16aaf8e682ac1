/*
 * Assembles the street-level house block at distance 245. It creates the backdrop, street, car,
 * cafe, shop and light parts and hands the street and the street life to the parts that take them.
 * It then adds six house lots, each given its own door x along a shared line. Every part is kept
 * in a public field.
 */
package yo.lib.gl.town.houses;

import yo.lib.gl.americana.street.AmericanaStreetLife;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Street;

public class HouseBlock extends LandscapePart {

	public BackdropPart backdropPart;
	public StreetPart streetPart;
	public CarPart carPart;
	public CafePart cafePart;
	public ShopPart shopPart;
	public LightPart lightPart;
	public HouseLot house1;
	public HouseLot house2;
	public HouseLot house3;
	public HouseLot house4;
	public HouseLot shop;
	public HouseLot cafe;

	public HouseBlock(AmericanaStreetLife streetLife, Street street, CarStreet carStreet) {

		super();

		this.setDistance(245);

		this.backdropPart = new BackdropPart();
		this.add(this.backdropPart);
		this.backdropPart.setVisible(true);

		this.streetPart = new StreetPart(streetLife);
		this.streetPart.street = street;
		this.add(this.streetPart);
		this.streetPart.setVisible(true);

		this.carPart = new CarPart();
		this.add(this.carPart);
		this.carPart.setVisible(true);

		this.cafePart = new CafePart();
		this.add(this.cafePart);
		this.cafePart.setVisible(true);

		this.shopPart = new ShopPart(streetLife);
		this.shopPart.street = street;
		this.add(this.shopPart);
		this.shopPart.setVisible(true);

		this.lightPart = new LightPart();
		this.add(this.lightPart);
		this.lightPart.setVisible(true);

		// The houses along the walkway, each with the door its people use.
		this.house1 = addLot("house1", 100);
		this.house2 = addLot("house2", 260);
		this.shop = addLot("shop", 420);
		this.cafe = addLot("cafeHouse", 600);
		this.house3 = addLot("house3", 840);
		this.house4 = addLot("house4", 1000);
	}

	/**
	 * Each lot uses distance 245 and door y 1090, and only the door x differs; the lot's part is
	 * added to this block and the lot is returned for its field.
	 */
	private HouseLot addLot(String name, float doorVectorX) {
		HouseLot lot = new HouseLot(name, 245, doorVectorX, 1090);
		this.add(lot.part);
		return lot;
	}
}
