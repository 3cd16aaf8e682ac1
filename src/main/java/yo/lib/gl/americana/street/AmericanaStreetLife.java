/*
 * Sets up the Americana town's street life. It loads actor sprites and the people, cat and dog
 * armatures, then on start lays out a road map of five streets crossed by two avenues, registers
 * the doors of the landscape's buildings as gates and entrances, and builds a sidewalk cafe.
 * doCreatePreloadTask keeps the load tasks in fields and doStart reads them, so the preload must
 * finish before start; doStart then clears those fields. doDispose cancels an armature load that
 * is still running and disposes the projector and the sprite tree. Cars, motorbikes and ghosts get
 * their own factory, odds and points.
 */
package yo.lib.gl.americana.street;

import java.util.Arrays;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.gl.armature.ArmatureFactoryLoadTask;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;

import yo.lib.gl.holiday.HolidayLandscape;
import yo.lib.gl.holiday.HorizonShiftProjector;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.cafe.CafeTable;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.CarsController;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.GhostsController;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class AmericanaStreetLife extends StreetLife {


	/**
	 * setupDoorLocations casts streets.get(0) and streets.get(3) to CarStreet and uses entries 1
	 * and 4 as the door streets, matching the index comments here, so keep those positions when
	 * editing the array.
	 */
	public Road[] roadArray = {
			/*0*/new CarStreet(0, 1200, 831, 810, new StreetLane[] {
					new StreetLane(1, 831, 831),
					new StreetLane(2, 800, 800) } ),
			/*1*/new Street(0, 1200, 852, 860),
			/*2*/new Street(0, 1200, 975),
			/*3*/new CarStreet(0, 1200, 1000, 1070, new StreetLane[] {
					new StreetLane(1, 1050, 1050),
					new StreetLane(2, 1000, 1000), }),
			/*4*/new Street(0, 1200, 1085, 1095),
			/*5*/new Avenue(403, 403, 25, 30, 1095, 860),
			/*6*/new Avenue(790, 790, 25, 30, 1095, 860),
		};

	/**
	 * Each street meets both avenues; the list is passed to
	 * initMap as it is.
	 */
	private final Intersection[] intersections = new Intersection[] {
			new Intersection(0, 0),
			new Intersection(1, 0),
			new Intersection(2, 0),
			new Intersection(3, 0),
			new Intersection(4, 0),

			new Intersection(0, 1),
			new Intersection(1, 1),
			new Intersection(2, 1),
			new Intersection(3, 1),
			new Intersection(4, 1),
			};

	public AmericanaStreetLife(String manifestPath) {
		super(manifestPath);
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		CompositeTask preloadTask = new CompositeTask();
		// stage
		YoStage stage = getYoStage();

		// actors
		String assetsPath = "landscape/share/actors";
		// Kept in a field so doStart can take the loaded tree.
		myActorsSpriteTreeLoadTask = new SpriteTreeDiskLoadTask(stage.getRenderer(), assetsPath, true);
		preloadTask.add(myActorsSpriteTreeLoadTask);

		// Paths are relative to the stage model's clip directory.
		String manDir = getStageModel().clipDir + "/stage/man";
		myArmatureFactoryCollectionLoadTask = new ArmatureFactoryLoadTask(manDir);
		myArmatureFactoryCollectionLoadTask.setAtlas(stage.getRenderer(), "texture");
		// People and the dog share the scale 1.6 / 1.5 * 0.35, about 0.373; the cat gets 1.6 / 1.5
		// * 0.5, about 0.533.
		myArmatureFactoryCollectionLoadTask.addArmatures(new String[] {"new_man", "woman", "boy", "girl"}, 1.6f / 1.5f * 0.35f);
		String animalsDir = getStageModel().clipDir + "/stage/animals";
		myArmatureFactoryCollectionLoadTask.addArmatures(new String[] {animalsDir + "/cat"}, 1.6f / 1.5f * 0.5f);
		myArmatureFactoryCollectionLoadTask.addArmatures(new String[] {animalsDir + "/dog"}, 1.6f / 1.5f * 0.35f);
		preloadTask.add(myArmatureFactoryCollectionLoadTask);
		// After a load that was not cancelled, a null field or a null collection is logged and the
		// callback returns early, which leaves the task inside the composite. In every other case,
		// including cancellation, the task is removed from the composite.
		myArmatureFactoryCollectionLoadTask.setOnFinishCallback(e -> {
			if(!e.getTypedTarget().isCancelled()) {
				if (myArmatureFactoryCollectionLoadTask == null) {
					AppLog.logAnalyticsAssert("myArmatureFactoryCollectionLoadTask is null",  "error=" + e.getTypedTarget().getError() + ", log...\n" + AppLog.getRecentLog());
					return;
				}
				if (myArmatureFactoryCollectionLoadTask.armatureFactoryCollection == null) {
					AppLog.assertNow();
					return;
				}
			}
			preloadTask.removeChild(myArmatureFactoryCollectionLoadTask);
		});

		return preloadTask;
	}

	@Override
	protected void doStart() {
		super.doStart();
		AppLog.log("AmericanaStreeetLife.doStart()");

		float s = getVectorScale();

		// The tree is taken and the load task field cleared; from here, doDispose disposes the
		// tree through myActorsSpriteTree.
		myActorsSpriteTree = myActorsSpriteTreeLoadTask.getTree();
		myActorsSpriteTree.getTextureFactory().setFiltering(2);
		myActorsSpriteTreeLoadTask = null;

		// Clearing the field after handing the collection over means doDispose finds nothing to
		// cancel.
		setArmatureFactoryCollection(myArmatureFactoryCollectionLoadTask.armatureFactoryCollection);
		myArmatureFactoryCollectionLoadTask = null;

		HorizonShiftProjector projector = new HorizonShiftProjector(getLandscapeView());
		// The setup values and the horizon are in vector units; the projector is built and stored
		// but left disabled.
		projector.setup(1051 * s, 1097 * s, 1200 * s, 775 * s);
		projector.setHorizon(760 * s);
		projector.setEnabled(false);
		this.projector = projector;

		// identityVolumeZ and setupDoorLocations both read streets, so they follow initMap here.
		initMap(roadArray, intersections);
		identityVolumeZ = streets.get(1).z2;
	    setupDoorLocations();
	}

	@Override
	protected void doDispose() {
		AppLog.log("AmericanaStreeetLife.doDispose()");
		// Only a load that is still running is cancelled; in every case the field is dropped.
		if (myArmatureFactoryCollectionLoadTask != null) {
			AppLog.log("myArmatureFactoryCollectionLoadTask.isRunning()=" + myArmatureFactoryCollectionLoadTask.isRunning());
			if (myArmatureFactoryCollectionLoadTask.isRunning()) myArmatureFactoryCollectionLoadTask.cancel();
			myArmatureFactoryCollectionLoadTask = null;
		}
		if (projector != null) {
			projector.dispose();
			projector = null;
		}
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}
		// This class frees its own resources before the superclass disposes its part.
		super.doDispose();
	}

	private void setupDoorLocations () {
        // First line of buildings: the doors open onto street 1 and use car street 0, and the same
        // list becomes the points of interest of lane 0.
        Street street = streets.get(1);
        HolidayLandscape landscape = (HolidayLandscape)getLandscapeView().getLandscape();
        CarStreet carStreet = (CarStreet)streets.get(0);
        List<StreetLocation> locations1 = Arrays.asList(
                new StreetLocation[] {
                        new StreetDoorLocation(this, landscape.traffic.house1.part.door, "house1", street, carStreet),
                        new StreetDoorLocation(this, landscape.traffic.house2.part.door, "house2", street, carStreet),
                        new StreetDoorLocation(this, landscape.traffic.shop.part.door, "shop", street, carStreet),
                        new StreetDoorLocation(this, landscape.traffic.cafe.part.door, "cafe", street, carStreet),
                        new StreetDoorLocation(this, landscape.traffic.house3.part.door, "house3", street, carStreet),
                        new StreetDoorLocation(this, landscape.traffic.house4.part.door, "house4", street, carStreet),
                }
        );
        carStreet.lanes[0].pois = locations1;
        int n1 = locations1.size();
        // Each door is registered both as a gate and as an entrance.
        for (int i = 0; i < n1; i++) {
            addGateLocation((GateLocation)locations1.get(i));
            addEntranceLocation((GateLocation)locations1.get(i));
        }
        // createCafe reads streets.get(1), the same street the first line of doors uses.
        setCafe(createCafe());


        // Second line: the church, both town hall doors and a house, on street 4 with car street
        // 3; here the lane's points are assigned after registration.
        Street streetHouse1 = streets.get(4);
        CarStreet carStreet2 = (CarStreet)streets.get(3);
        List<StreetLocation> locations2 = Arrays.asList(
                new StreetLocation[] {
                        new StreetDoorLocation(this, landscape.secondLine.churchPart.door, "church", streetHouse1, carStreet2),
                        new StreetDoorLocation(this, landscape.secondLine.townHallPart.door1, "townHall.door1", streetHouse1, carStreet2),
                        new StreetDoorLocation(this, landscape.secondLine.townHallPart.door2, "townHall.door2", streetHouse1, carStreet2),
                        new StreetDoorLocation(this, landscape.secondLine.secondHouse.door, "house2", streetHouse1, carStreet2),
                }
        );
        int n2 = locations2.size();
        for (int i = 0; i < n2; i++) {
            addGateLocation((GateLocation)locations2.get(i));
            addEntranceLocation((GateLocation)locations2.get(i));
        }
        carStreet2.lanes[0].pois = locations2;
	}

    private Cafe createCafe() {
        float s = getVectorScale();
        Street street = streets.get(1);

        // Two tables with two chairs each; every chair gets its cafe and table set before it is
        // added.
        Cafe cafe = new Cafe(this);
        CafeTable table = new CafeTable("cafeTable1");
        cafe.addTable(table);
        CafeChairLocation location;

		// Chair positions are in vector units scaled by s; within each table, the last argument is
		// 2 for the chair with the smaller first x and 1 for the other.
		location = new CafeChairLocation("cafeChair1", street, 626 * s, 890 * s, 620 * s, 1117 * s, 2);
		location.cafe = cafe;
		location.table = table;
        cafe.addChair(location);

		location = new CafeChairLocation("cafeChair2", street, 654 * s, 890 * s, 660  * s, 1117 * s, 1);
		location.cafe = cafe;
		location.table = table;
        cafe.addChair(location);

        table = new CafeTable("cafeTable2");
        cafe.addTable(table);

		location = new CafeChairLocation("cafeChair3", street, 724 * s, 890 * s, 715 * s, 1117 * s, 2);
		location.cafe = cafe;
		location.table = table;
		cafe.addChair(location);

		location = new CafeChairLocation("cafeChair4", street, 753 * s, 890 * s, 760 * s, 1117 * s, 1);
		location.cafe = cafe;
		location.table = table;
		cafe.addChair(location);
		return cafe;
    }

	@Override
	protected void doAfterAttach() {
		super.doAfterAttach();
		// Only the Vespa and Harley odds are set, to 0.5 each; this method leaves the other
		// entries untouched.
		float[] probs = getMotorbikesController().probabilities;
		probs[MotorbikesController.VESPA] = 0.5f;
		probs[MotorbikesController.HARLEY] = 0.5f;
	}

	@Override
	protected CarsController doCreateCarsController() {
		CarsController ctrl = new CarsController(this);
		// The only change from a plain controller is the Americana car factory.
		ctrl.setFactory(new AmericanaCarFactory(this));
		return ctrl;
	}

	@Override
	protected GhostsController doCreateGhostsController() {
		GhostsController ctrl = new GhostsController(this);
		// The first point gives x, y and z; the other four give only x and z.
		ctrl.vectorPoints = new LandscapePoint[]{
			LandscapePoint.xyz(540,300,1034),
			LandscapePoint.xz(640,1146),
			LandscapePoint.xz(315,1127),
			LandscapePoint.xz(384,1047),
			LandscapePoint.xz(590,1105)
		};
		return ctrl;
	}
    
}
