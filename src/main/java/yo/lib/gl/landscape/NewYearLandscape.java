/*
 * Builds a winter town landscape: doInit sets up a parallax view with a sky, land and a season
 * book, then fills that book with ground, background, street-life, bird, airplane and balloon
 * parts, plus a wind model and, when a sound manager exists, a sound controller. doContentPlay
 * passes the play state on to the wind model and sound controller, and doDispose releases them and
 * stops any pending gift timer. setupScreenshot and setupVideoCapture clear the street life and
 * place actors and vehicles at fixed positions, so they rely on townStreetLife having been set by
 * doInit. The gift timer is shared by setupVideoCapture, its two listeners and doDispose.
 */
package yo.lib.gl.landscape;

import dragonBones.animation.Animation;

import rs.lib.DirectionMath;
import rs.lib.FloatRange;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.landscape.town.cafe.CafeProvider;
import yo.lib.gl.town.secondline.SecondLinePart;
import yo.lib.gl.town.streetlife.TownStreetLife;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBody;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.dog.DogBody;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.moroz.Moroz;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.MorozClausController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.sound.town.TownSoundController;

public class NewYearLandscape extends Landscape {
	public SecondLinePart skyBackground;
	private TownSoundController soundController;
	private DynamicWindModel windModel;
	/**
	 * Set only by setupVideoCapture, and cleared by the first tick, by the Moroz exit listener or
	 * by doDispose, so null means no gift launch is pending.
	 */
	private RsTimer giftTimer;
	/**
	 * Set in doInit and cleared in doDispose; the screenshot and video setup methods and
	 * getStreetLife read it.
	 */
	private TownStreetLife townStreetLife;
	public BalloonsPart balloons;
	public CafeProvider cafeProvider;
	
	public NewYearLandscape() {

	}
	
	protected void doInit () {
		LandscapeView view = new LandscapeView(this);
		// 320/300 gives a vector scale of about 1.0667, and every hard-coded position below is
		// multiplied by it.
		view.setVectorScale(320/300f);
		view.setLandParallaxRadiusVector(40, 10);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(400);
		this.setView(view);

		ClassicSkyPart skyPart = new ClassicSkyPart("sky");
		view.addSkyPart(skyPart);

		// ground
		LandPart land = new LandPart("land");
		view.addLandPart(land);

		// seasons
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		seasonBook.setServerResidenceForNativeLandscape(this, 0);
		land.add(seasonBook);

		// This must follow setView because getView returns the view set there: 1230/310 is about
		// 3.968, times 1.0667 gives about 4.23 pixels per meter.
		getView().setPixelsPerMeter(1230/310f * getView().getVectorScale());

		windModel = new DynamicWindModel();
		windModel.setStageModel(getStageModel());
		// The wind model starts in the current play state; later changes arrive through
		// doContentPlay.
		windModel.setPlay(this.isPlay());

		AirCoveredPart ground = new AirCoveredPart("ground", 100, 500);
		ground.setDistance(5000);
		ground.snowInWinter = true;
		ground.setParallaxDistance(400);
		seasonBook.add(ground);
		
		seasonBook.add(new OzerkiPart("ozerki"));
		seasonBook.add(new TowerPart("tv_tower"));
		seasonBook.add(new TowerPart("cell_tower"));
		
		skyBackground = new SecondLinePart();
		skyBackground.setParallaxDistance(550);
		seasonBook.add(skyBackground);

		TownStreetLife streetLifePart = new TownStreetLife("streetLife");
		streetLifePart.setParallaxDistance(400);
		// Kept in a field so the screenshot and video setups can clear and repopulate this street
		// life.
		townStreetLife = streetLifePart;
		seasonBook.add(streetLifePart);
		
		CafeProvider cafeProvider = new CafeProvider();
		this.cafeProvider = cafeProvider;
		streetLifePart.add(cafeProvider);
		
		streetLifePart.add(new TreeRowPart());
		
		// cafeProvider.cafe is read when this CafePart is built, so the provider has to be created
		// and added first.
		streetLifePart.add(new CafePart("cafe", cafeProvider.cafe));
		streetLifePart.add(new GarlandPart2("monument"));
		streetLifePart.add(new BoothPart("booth"));
		
		streetLifePart.add(new LanternWindPart());			
		

		BirdsPart birds = new BirdsPart(400, "birds", "secondLine");
		birds.setParallaxDistance(Float.NaN);
		birds.birdType = "crow";
		seasonBook.add(birds);
		birds.setVectorHeight(150);
		
		AirplanesPart airplanesPart = new AirplanesPart();
		airplanesPart.yRange = new FloatRange(500, 850);
		airplanesPart.distanceRange = new FloatRange(500, 2500);
		seasonBook.add(airplanesPart);

		streetLifePart.add(new ParkBenchPart());	
		
		NewyearTreePart newyearPart = new NewyearTreePart(269, "newyearTree", "first_line_house_7");
		newyearPart.vectorX = 578;
		newyearPart.vectorY = 1085;
		streetLifePart.add(newyearPart);
		
		SnowmanPart snowman = new SnowmanPart("snowman", "booth");
		snowman.vectorX = 605;
		snowman.vectorY = 1160;
		snowman.setDistance(206);
		// At the default vector scale this gives 0.6 × 1.0667 ≈ 0.64.
		snowman.scale = 0.6f * this.getView().getVectorScale();
		streetLifePart.add(snowman);		
		
		this.balloons = new BalloonsPart("balloons", "secondLine");
		balloons.zRange = new FloatRange(350, 1200);
		// 922 × 1.0667 puts the balloons' ground level at about 983.5.
		balloons.setGroundLevel(922 * this.getView().getVectorScale());
		seasonBook.add(this.balloons);
		
		streetLifePart.add(new StreetDecorPart());
		
		// The egg hunt part is only added when the stage model reports the hunt as enabled.
		if (this.getStageModel().eggHuntModel.isEnabled()) {
			seasonBook.add(new EggHuntPart());
		}
		
		// Without a sound manager no controller is made, which is why doDispose and doContentPlay
		// both null-check soundController.
		if (this.getStageModel().soundManager != null) {
			this.soundController = new TownSoundController(this.getStageModel(), this.windModel);
			this.soundController.setPlay(this.myIsContentPlay);
			this.soundController.start();
		}
	}
	
	/**
	 * soundController and giftTimer are null-checked because they may never have been created; the
	 * parent dispose runs last, after the local resources are released.
	 */
	protected void doDispose () {
		windModel.dispose();
		windModel = null;
		if (this.soundController != null) {
			this.soundController.dispose();
			this.soundController = null;
		}
		if (this.giftTimer != null) {
			this.giftTimer.stop();
			this.giftTimer = null;
		}		
		this.cafeProvider = null;
		this.skyBackground = null;
		this.townStreetLife = null;
		super.doDispose();
	}
	

	
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		windModel.setPlay(play);
		if (this.soundController != null) {
			this.soundController.setPlay(play);
		}
	}

	/**
	 * Clears the street, saturates the men controller with 10, and in DEBUG freezes a Moroz at x
	 * 515 × scale for id "0" (about 549.3) or 525 × scale for any other id. Traffic and actors
	 * then spawn always outside DEBUG, but in DEBUG only for id "1".
	 */
	public void setupScreenshot(String id) {
		float scale;
		TownStreetLife streetLife = this.townStreetLife;
		streetLife.clear();
		streetLife.getMenController().saturate(10);

		if (NewYearMonitor.DEBUG) {
			MenController menController = this.townStreetLife.getMenController();
			MorozClausController morozClausController = menController.getMorozClausController();
			Man man = morozClausController.createMan(0);
			
			// The street is the one named by the first entry of manStreetIndices, and the figure
			// stands at that street's z2.
			Street street = this.townStreetLife.streets.get(this.townStreetLife.manStreetIndices.get(0));
			StreetLocation location = new StreetLocation();
			location.road = street;
			scale = this.getView().getVectorScale();
			int x = ObjectUtils.equal(id, "0") ? 515 : 525;
			location.x = x * scale;
			location.z = street.z2;
			man.selectStreetLocation(location);
			
			Animation animation = man.getBody().getCurrentArmature().getAnimation();
			animation.gotoAndStop("default");
			// gotoAndStop fixes the pose, and advancing 0.4 or 0.8 then picks a frame, so each id
			// gets the same still image every time.
			animation.advanceTime(ObjectUtils.equal(id, "0") ? 0.4f : 0.8f);
		}
		
		if (NewYearMonitor.DEBUG) {
			if (ObjectUtils.equal(id, "1")) {
				this.spawnTrafficAndActors();
			}
		}
		else {
			this.spawnTrafficAndActors();
		}
	}
	
	
	/**
	 * Expects streets 0, 3 and 4 to be CarStreet instances, otherwise the casts throw a
	 * ClassCastException. Outside DEBUG it also adds a WvBug, a bus and a man walking a dog; the
	 * taxi, lorry, cat and two cafe sitters are added in both modes.
	 */
	private void spawnTrafficAndActors () {
		float scale;
		TownStreetLife streetLife = this.townStreetLife;
		CarStreet street = (CarStreet)streetLife.streets.get(0);
		scale = this.getView().getVectorScale();
		if (!NewYearMonitor.DEBUG) {
			StreetLocation wv = new StreetLocation();
			wv.lane = street.lanes[1];
			// 490 × 1.0667 places the WvBug at about 522.7 in lane 1.
			wv.x = 490 * scale;
			Car car = new WvBug(streetLife);
			car.setColor(0x7acade);
			car.setStreetLocation(wv);
		}

		StreetLocation taxi = new StreetLocation();
		taxi.lane = street.lanes[0];
		taxi.x = 840 * scale;
		new Taxi(streetLife).setStreetLocation(taxi);

		// the lorry shares the taxi's location object
		taxi.x = 220 * scale;
		taxi.lane = street.lanes[0];
		Lorry lorry = new Lorry(streetLife);
		lorry.setDecorationAndStyle(Lorry.BREAD, null);
		lorry.randomiseStyle();
		// The lorry receives the same location object the taxi was given, now changed to x 220 ×
		// scale.
		lorry.setStreetLocation(taxi);

		street = (CarStreet)streetLife.streets.get(3);
		StreetLocation sl = new StreetLocation();
		sl.lane = street.lanes[0];

		street = (CarStreet)streetLife.streets.get(4);

		if (!NewYearMonitor.DEBUG) {
			StreetLocation bus = new StreetLocation();
			bus.lane = street.lanes[0];
			bus.x = 430 * scale;
			new Bus(streetLife).setStreetLocation(bus);
		}

		
		Cat cat = (Cat)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "cat");
		// The cat is drawn at half the vector scale, facing direction 1, at x 350 × scale and 10 ×
		// scale below street 1's z2.
		cat.vectorScale = 0.5f * scale;
		cat.setDirection(1);
		Street street2 = streetLife.streets.get(1);
		CatBody body = cat.getCatBody();
		body.setStyle(CatBody.GRAY);
		body.selectArmature("Profile");
		cat.setWorldX(350 * scale);
		cat.setWorldZ(street2.z2 - 10 * scale);
		streetLife.addActor(cat);
		
		MenController menController = this.townStreetLife.getMenController();
		
		if (!NewYearMonitor.DEBUG) {
			StreetLocation sl2 = new StreetLocation(); 
			Man man = menController.getFactory().createMan("new_man");	
			ManBody manBody = man.getManBody();
			man.profileProjection = true;
			man.randomise();
			
			// The man's road comes from the roads list, not streets, index 2, and he faces
			// direction 2 at x 530 × scale on that road's z2.
			Street road = (Street)streetLife.roads.get(2);
			sl2.road = road;
			sl2.x = 530 * scale;
			sl2.z = road.z2 - (0* scale );
			sl2.direction = 2;
			man.selectStreetLocation(sl2);
			
			Animation animation = manBody.getCurrentArmature().getAnimation();
			animation.gotoAndStop("default");
			animation.advanceTime(.8f);
			
			Dog dog = (Dog)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "dog");
			DogBody dogBody = dog.getDogBody();
			dogBody.color = 0;
			dog.randomise();
			dogBody.selectArmature("Profile");
			dog.vectorScale = 0.35f * scale;
			
			// The dog is offset 20 × scale (about 21.3 at the default scale), multiplied by
			// DirectionMath.sign of the man's direction, and copies his z, direction and speed so
			// both share them.
			dog.setWorldX(man.getWorldX() + 20 * scale * DirectionMath.sign(man.getDirection()));
			dog.setWorldZ(man.getWorldZ());
			dog.setDirection(man.getDirection());
			dog.setSpeed(man.getSpeed());
			streetLife.addActor(dog);
		}
		

		// Both entries of the returned pair are used, so getChairPair must return at least two
		// chairs.
		CafeChairLocation[] chairs = streetLife.getCafe().getChairPair();
		menController.spawnManInChair(chairs[0]);
		menController.spawnManInChair(chairs[1]);
	}

	/**
	 * Builds a moving scene: after clearing, saturating and cleaning particles, a Moroz walks a
	 * StreetWalkScript along the first man street from x 430 × scale, a gift launch is timed, and
	 * a taxi, lorry, bus, two cats and two cafe sitters are started.
	 */
	public void setupVideoCapture(String id) {
		TownStreetLife streetLife = this.townStreetLife;
		streetLife.clear();
		streetLife.getMenController().saturate(10);
		streetLife.getParticleManager().clean();
		MenController menController = this.townStreetLife.getMenController();
		MorozClausController morozClausController = menController.getMorozClausController();
		StreetLocation sl = new StreetLocation();
		final Street street = streetLife.streets.get(streetLife.manStreetIndices.get(0));
		sl.road = street;
		float scale = this.getView().getVectorScale();
		sl.x = 430 * scale;
		sl.z = street.z2 - (0 * scale);
		sl.direction = 2;
		final Moroz moroz = morozClausController.createMan(0);
		// The speed scales with the figure's own vectorScale; with a vectorScale of 1 it is
		// 540/7000 ≈ 0.0771. Preferred and current speed are set alike.
		float speed = 540f / 7000 * moroz.vectorScale;
		moroz.setPreferredSpeed(speed);
		moroz.setSpeed(speed);
		
		moroz.selectStreetLocation(sl);
		moroz.runScript(new StreetWalkScript(moroz, street));
		
		// On its first tick the listener launches the gifts once, removes itself and clears the
		// field, so later ticks do nothing.
		this.giftTimer = new RsTimer(2500);
		this.giftTimer.start();
		this.giftTimer.getTickSignal().add(new Listener() {
			public void onEvent(Object info) {
				this.onGiftTime((Event)info);
			}
			public void onGiftTime (Event e) {
				moroz.launchGifts();
				NewYearLandscape.this.giftTimer.getTickSignal().remove(this);
				NewYearLandscape.this.giftTimer = null;
			}
		});
		
		
		// If the Moroz leaves before the first tick, the timer is stopped here so gifts never
		// launch; after the tick the field is already null and this step is skipped.
		moroz.onExit.add(new Listener() {
			public void onEvent(Object info) {
				this.onMorozExit((Event)info);
			}
			
			public void onMorozExit (Event e) {
				moroz.onExit.remove(this);
				if (NewYearLandscape.this.giftTimer != null) {
					NewYearLandscape.this.giftTimer.stop();
					NewYearLandscape.this.giftTimer = null;
				}		
			}
		});

		CarStreet cstreet = (CarStreet)streetLife.streets.get(0);
		sl = new StreetLocation();
		sl.lane = cstreet.lanes[0];
		sl.x = 1540 * scale;
		Car taxi = new Taxi(streetLife);
		taxi.setStreetLocation(sl);
		taxi.start();

		// The location object handed to the taxi is changed here and given to the lorry at x 0 in
		// lane 1.
		sl.x = 0 * scale;
		sl.lane = cstreet.lanes[1];
		Lorry lorry2 = new Lorry(streetLife);
		lorry2.setDecorationAndStyle(Lorry.BREAD, null);
		lorry2.randomiseStyle();
		lorry2.setStreetLocation(sl);
		lorry2.start();
		
		cstreet = (CarStreet)streetLife.streets.get(4);
		sl = new StreetLocation();
		sl.lane = cstreet.lanes[0];
		sl.x = 430 * scale;
		Car bus = new Bus(streetLife);
		bus.setStreetLocation(sl);
		bus.start();
		
		
		// Two cats are spawned, each with the argument false.
		streetLife.getCatController().spawn(false);
		streetLife.getCatController().spawn(false);

		menController = this.townStreetLife.getMenController();
		CafeChairLocation[] chairs = streetLife.getCafe().getChairPair();
		menController.spawnManInChair(chairs[0]);
		menController.spawnManInChair(chairs[1]);								
	}

	public DynamicWindModel getWindModel() {
		return this.windModel;
	}

	/**
	 * Returns null after doDispose, since townStreetLife is cleared there.
	 */
	public StreetLife getStreetLife() {
		return this.townStreetLife;
	}

}
