/*
 * Builds a town scene for the landscape: a view with fixed vector scale and parallax settings,
 * then sky, land and a season book that holds mountains, hills, forest, sea, clouds, airplanes,
 * balloons, two ground strips, a second line of houses, the street life with its traffic and
 * holiday props, birds and, when enabled, the egg hunt. The public fields keep the street life,
 * traffic and second line reachable from other parts; PumpkinsPart reads the street life's
 * projector. A wind model and an optional sound controller follow the landscape's play state and
 * are released in doDispose. Two setup methods clear the street and place a fixed set of vehicles,
 * people and animals for a still image or a video.
 */
package yo.lib.gl.holiday;

import dragonBones.Armature;
import dragonBones.animation.Animation;

import rs.lib.DirectionMath;
import rs.lib.FloatRange;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.town.houses.HouseBlock;
import yo.lib.gl.americana.street.AmericanaStreetLife;
import yo.lib.gl.americana.house.TownBlock;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.bike.Bike;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Mustang;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.SchoolBus;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.NewMan;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.sound.americana.AmericanaSoundController;

public class HolidayLandscape extends Landscape {
	public BalloonsPart balloons;
	
	public HouseBlock traffic;
	public TownBlock secondLine;
	public AmericanaStreetLife streetLife;
	
	private DynamicWindModel windModel;
	private AmericanaSoundController soundController;
	
	public HolidayLandscape() {
	}

	@Override
	protected void doInit() {
		
		LandscapeView view = new LandscapeView(this);
		// Every vector coordinate below is multiplied by this scale, e.g. the balloons' ground
		// level 865 becomes about 922.67.
		float vectorScale = 1.0666667f;

		view.setVectorScale(vectorScale);
		view.setLandParallaxRadiusVector(40, 20);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(220);
		
		// The view must be set before any call to getView() below, which reads it back.
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		seasonBook.setServerResidenceForNativeLandscape(this, 0);
		land.add(seasonBook);
		// Pixels per meter depend on the vector scale set above: 3.967742 × 1.0666667 ≈ 4.2323.
		// The pseudo-Z of the tree and the snowman is computed from this value, so this line must
		// run before them.
		getView().setPixelsPerMeter(3.967742f * getView().getVectorScale());
		
		
		// Created on every init; doDispose and doContentPlay use it without a null check, so they
		// rely on doInit having run.
		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		windModel.setPlay(isPlay());
		
		seasonBook.add(new MountainsPart());
		LandscapePart hillsPart = new HillsPart();
		hillsPart.setParallaxDistance(700f);
		seasonBook.add(hillsPart);
		
		LandscapePart forestPart = new ForestPart();
		forestPart.setParallaxDistance(500f);
		seasonBook.add(forestPart);
		
		seasonBook.add(new SeaPart());
		
		// cloud layer
		seasonBook.add(new CloudsPart());
		
		// airplanes
		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new FloatRange(500, 850);
		airplanes.distanceRange = new FloatRange(500, 2500);
		seasonBook.add(airplanes);
		
		// balloons
		balloons = new BalloonsPart("balloons", "trees");
		balloons.zRange = new FloatRange(350, 1200);
		balloons.setGroundLevel(865 * getView().getVectorScale());
		seasonBook.add(balloons);
		
		secondLine = new TownBlock("secondLine");
		secondLine.setParallaxDistance(275f);
		seasonBook.add(secondLine);
		
		// Added under secondLine, not under the season book like ground1.
		AirCoveredPart ground2 = new AirCoveredPart("ground2", 250, 280);
		ground2.snowInWinter = true;
		secondLine.add(ground2);
		
		AirCoveredPart ground1 = new AirCoveredPart("ground1", 150, 250);
		ground1.snowInWinter = true;
		ground1.setParallaxDistance(220f);
		seasonBook.add(ground1);
		
		AmericanaStreetLife streetLife = new AmericanaStreetLife("streetLife");
		streetLife.setParallaxDistance(220f);
		seasonBook.add(streetLife);
		// Kept in a field so the setup methods and PumpkinsPart can reach the street life after
		// init.
		this.streetLife = streetLife;
		
		// Uses the street life's roadArray, read right after its constructor: entry 1 is cast to
		// Street and entry 0 to CarStreet.
		this.traffic = new HouseBlock(this.streetLife, ((Street)streetLife.roadArray[1]), ((CarStreet)streetLife.roadArray[0]));
		streetLife.add(traffic);
		
		BirdsPart birdsPart = new BirdsPart(400, "birds", "secondLine");
		birdsPart.setParallaxDistance(Float.NaN);
		birdsPart.birdType = "crow";
		seasonBook.add(birdsPart);
		birdsPart.setVectorHeight(150);
		
		// The tree and the snowman share this depth; with the scale above their pseudo-Z is 244 ×
		// 4.2323 ≈ 1032.7.
		float z = 244f;
		
		NewyearTreePart newyearTree = new NewyearTreePart(z, "newyearTree", "shadow");
		newyearTree.vectorX = 578f;
		newyearTree.vectorY = 1135f;
		newyearTree.setPseudoZ(z * this.getView().getPixelsPerMeter());
		streetLife.add(newyearTree);
		
		SnowmanPart snowman = new SnowmanPart("snowman", "shadow");
		snowman.scale = 0.6f * getView().getVectorScale();
		snowman.vectorX = 450;
		snowman.vectorY = 1130;
		snowman.setPseudoZ(z * this.getView().getPixelsPerMeter());
		snowman.setDistance(z);
		streetLife.add(snowman);
		
		streetLife.add(new PumpkinsPart());
		
		// Checked once at init, so a later change of the egg hunt model's enabled state does not
		// add or remove the part.
		if (getStageModel().eggHuntModel.isEnabled()) {
			seasonBook.add(new EggHuntPart());
		}
		
		// The sound controller exists only when the stage model has a sound manager, so every
		// later use checks it for null.
		if (getStageModel().soundManager != null) {
			soundController = new AmericanaSoundController(getStageModel(), windModel);
			soundController.setPlay(this.isPlay());
			soundController.start();
		}
	}
	
	@Override
	protected void doDispose() {
		// Disposes the wind model and the sound controller and drops the part references before
		// the base class finishes disposal.
		windModel.dispose();
		windModel = null;
		if (soundController != null) soundController.dispose();
		soundController = null;
		traffic = null;
		secondLine = null;
		streetLife = null;
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		// Play state is passed on so wind and sound pause and resume with the landscape content.
		windModel.setPlay(value);
		if (soundController != null) soundController.setPlay(value);
	}
	
	@Override
	public void setupScreenshot(String name) {
		// Removes the current street actors so the screenshot always shows the same fixed
		// arrangement placed below.
		streetLife.clear();
		
		streetLife.getMenController().saturate(15);
		
		if (true) {
			CarStreet street = (CarStreet)streetLife.streets.get(0);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[1];
			float vs = getView().getVectorScale();
			// Street positions are in vector units times the scale, e.g. 180 × 1.0666667 = 192.
			loc.x = 180 * vs;
			Car car = new SchoolBus(streetLife);
			car.setStreetLocation(loc);
		}
		
		if (true) {
			StreetLocation loc = new StreetLocation();
			loc.lane = ((CarStreet)streetLife.streets.get(0)).lanes[0];
			float vs = getView().getVectorScale();
			loc.x = 520 * vs;
			Car car = new Pobeda(streetLife);
			car.setColor(0x577ba3);
			car.setStreetLocation(loc);
		}

		if (true) {
			CarStreet street = (CarStreet)streetLife.streets.get(0);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[0];
			float vs = getView().getVectorScale();
			loc.x = 900 * vs;
			FordCrown crown = new FordCrown(streetLife);
			crown.police = true;
			crown.setStreetLocation(loc);
			// This police car is the only screenshot vehicle given the stage ticker and play on,
			// together with its beacon.
			crown.setTicker(getStageModel().ticker);
			crown.setPlay(true);
			crown.setBeaconOn(true);
		}
		
		if (true) {
			StreetLocation loc = new StreetLocation();
			loc.lane = ((CarStreet)streetLife.streets.get(0)).lanes[1];
			float vs = getView().getVectorScale();
			loc.x = 1090 * vs;
			Car car = new Taxi(streetLife);
			((Taxi)car).taxi = false;
			car.setColor(0xd1789b);
			car.setStreetLocation(loc);
		}
		
		if (true) {
			CarStreet street = (CarStreet)streetLife.streets.get(3);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[0];
			float vs = getView().getVectorScale();
			loc.x = 825 * vs;
			Car car = new Mustang(streetLife);
			car.setColor(0x65a357);
			car.setStreetLocation(loc);
		}
		
		Cat cat = (Cat)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "cat");
		float vs = getView().getVectorScale();
		cat.vectorScale = vs * 0.5f;
		cat.setDirection(1);
		Street street = streetLife.streets.get(1);
		CatBody body = cat.getCatBody();
		body.setStyle(CatBody.BLACK);
		body.selectArmature("Profile");
		cat.setWorldX(vs * 800);
		// Subtracting 0 × vs leaves exactly z2, the cat stands on street 1's z2 edge; the man and
		// the bike rider below use the same form.
		cat.setWorldZ(street.z2 - 0 * vs);
		streetLife.addActor(cat);
		
		MenController menController = streetLife.getMenController();
		
		Man man = menController.getFactory().createMan("new_man");
		ManBody manBody = man.getManBody();
		man.profileProjection = true;
		man.randomise();
		
		StreetLocation loc = new StreetLocation();
		street = (Street)streetLife.roads.get(1);
		loc.road = street;
		loc.x = 380 * vs;
		loc.z = street.z2 - 0 * vs;
		loc.direction = 2;
		// The man is placed on road 1 at x = 380 × vs, facing direction 2.
		man.selectStreetLocation(loc);
		
		Armature armature = manBody.getCurrentArmature();
		Animation animation = armature.getAnimation();
		animation.gotoAndStop("default");
		// Stopping on "default" and then advancing 0.8 seconds freezes the armature at a fixed
		// pose inside that animation.
		animation.advanceTime(0.8f);
		
		
		Dog dog = (Dog)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "dog");
		DogBody dogBody = dog.getDogBody();
		dogBody.color = 0;
		dog.randomise();
		dogBody.selectArmature("Profile");
		dog.vectorScale = vs * 0.35f;
		float manX = man.getWorldX();
		// The dog stands 20 units from the man toward the sign of his direction and copies his z,
		// direction and speed, so it appears to walk with him.
		dog.setWorldX(manX + 20 * DirectionMath.sign(man.getDirection()) );
		dog.setWorldZ(man.getWorldZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		streetLife.addActor(dog);
		

		Harley motorbike = new Harley(streetLife);
		motorbike.randomise();
		
		Man actor = (Man)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "new_man");
		actor.setInteractive(false);
		actor.canBeBig = false;
		// The driver gets no projector and copies the motorbike's world Z before selectDriver
		// attaches it to the bike.
		actor.setProjector(null);
		actor.setWorldZ(motorbike.getWorldZ());
		actor.role = NewMan.BIKER;
		actor.randomise();
		armature = actor.getBody().selectArmature("Sit");
		animation = armature.getAnimation();
		animation.gotoAndStop("harley_driver");
		// The right shoulder, forearm, thigh and leg bones are hidden on the sitting driver
		// armature.
		armature.findBone("ShoulderRight").setVisible(false);
		armature.findBone("ForearmRight").setVisible(false);
		armature.findBone("ThighRight").setVisible(false);
		armature.findBone("LegRight").setVisible(false);
		
		motorbike.selectDriver(actor);
		CarStreet street2 = (CarStreet)streetLife.streets.get(0);
		StreetLocation loc2 = new StreetLocation();
		loc2.lane = street2.lanes[1];
		loc2.x = 680 * vs;
		motorbike.setStreetLocation(loc2);
		
		Man bikeMan = (Man)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "new_man");
		bikeMan.vectorScale = vs * 0.35f;
		bikeMan.canBeBig = false;
		bikeMan.randomise();
		bikeMan.setDirection(1);

		DisplayObjectContainer bikeSymbol = (DisplayObjectContainer)streetLife.getActorsSpriteTree().buildDisplayObject("BikeSymbol");
		Bike bike = new Bike(streetLife.getActorsSpriteTree(), streetLife.getLandscapeView(), bikeMan, bikeSymbol);
		bike.build();
		
		// This location only supplies x and z for the bike rider; it is never passed to him, and
		// his world coordinates are set directly after he is added.
		loc = new StreetLocation();
		street = (Street)streetLife.roads.get(4);
		loc.road = street;
		loc.x = 590 * vs;
		loc.z = street.z2 - vs * 0;
		streetLife.addActor(bikeMan);
		bikeMan.setWorldZ(loc.z);
		bikeMan.setWorldX(loc.x);
		
		// One man is spawned into each seat of the cafe's chair pair.
		CafeChairLocation[] chairs = streetLife.getCafe().getChairPair();
		menController.spawnManInChair(chairs[0]);
		menController.spawnManInChair(chairs[1]);
	}
	
	@Override
	public void setupVideoCapture(String name) {
		// Same clearing as the screenshot, plus the particle manager is cleaned; here each placed
		// vehicle is started so it moves during capture.
		streetLife.clear();
		streetLife.getMenController().saturate(10);
		streetLife.getParticleManager().clean();

		if (true) {
			CarStreet street = (CarStreet)streetLife.streets.get(0);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[1];
			float vs = getView().getVectorScale();
			loc.x = -100 * vs;
			Car car = new SchoolBus(streetLife);
			car.setStreetLocation(loc);
			car.start();
		}
		
		if (true) {
			StreetLocation loc = new StreetLocation();
			loc.lane = ((CarStreet)streetLife.streets.get(0)).lanes[1];
			float vs = getView().getVectorScale();
			loc.x = 890 * vs;
			Car car = new Taxi(streetLife);
			((Taxi)car).taxi = false;
			car.setColor(0xd1789b);
			car.setStreetLocation(loc);
			car.start();
		}

		if (true) {
			StreetLocation loc = new StreetLocation();
			loc.lane = ((CarStreet)streetLife.streets.get(0)).lanes[0];
			float vs = getView().getVectorScale();
			loc.x = 750 * vs;
			Car car = new Pobeda(streetLife);
			car.setColor(0x577ba3);
			car.setStreetLocation(loc);
			car.start();
		}

		if (true) {
			CarStreet street = (CarStreet)streetLife.streets.get(0);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[0];
			float vs = getView().getVectorScale();
			loc.x = 1490 * vs;
			FordCrown crown = new FordCrown(streetLife);
			crown.police = true;
			crown.setBeaconOn(true);
			crown.setStreetLocation(loc);
			crown.setTicker(getStageModel().ticker);
			// Preferred speed is 200 × vs / 1000, about 0.2133 at the scale above; the two
			// Mustangs below use the same value.
			crown.setPreferredSpeed(vs * 200 / 1000);
			crown.start();
		}
		
		if (true) {
			CarStreet street = (CarStreet)streetLife.streets.get(3);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[0];
			float vs = getView().getVectorScale();
			loc.x = 800 * vs;
			Car car = new Mustang(streetLife);
			car.setColor(0x65a357);
			car.setPreferredSpeed(vs * 200 / 1000);
			car.setStreetLocation(loc);
			car.start();
		}
		
		if (true) {
			CarStreet street = (CarStreet)streetLife.streets.get(3);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[1];
			float vs = getView().getVectorScale();
			loc.x = 100 * vs;
			Car car = new Mustang(streetLife);
			car.setColor(0x786852);
			car.setPreferredSpeed(vs * 200 / 1000);
			car.setStreetLocation(loc);
			car.start();
		}

		if (true) {
			Motorbike motorbike = streetLife.getMotorbikesController().randomise(MotorbikesController.HARLEY);
			CarStreet street = (CarStreet)streetLife.streets.get(0);
			StreetLocation loc = new StreetLocation();
			loc.lane = street.lanes[1];
			float vs = getView().getVectorScale();
			loc.x = 80 * vs;
			// The motorbike is set faster than the cars: 350 × 1.0666667 / 1000 ≈ 0.3733.
			motorbike.setPreferredSpeed(vs * 350 / 1000);
			motorbike.setStreetLocation(loc);
			motorbike.start();
		}

		MenController menController = streetLife.getMenController();
		
		// Two of each are spawned from the bikes, dog walkers and cat controllers, each with
		// argument false.
		streetLife.getBikesController().spawn(false);
		streetLife.getBikesController().spawn(false);
		streetLife.getDogWalkersController().spawn(false);
		streetLife.getDogWalkersController().spawn(false);
		streetLife.getCatController().spawn(false);
		streetLife.getCatController().spawn(false);
		
		CafeChairLocation[] chairs = streetLife.getCafe().getChairPair();
		
		menController.spawnManInChair(chairs[0]);
		menController.spawnManInChair(chairs[1]);

	}

}
