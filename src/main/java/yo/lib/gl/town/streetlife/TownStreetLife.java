/*
 * Defines the town's pedestrian and car map and prepares what it needs before start. The preload
 * task loads an actor sprite tree and character and animal armatures in parallel. doStart then
 * takes both results, builds a disabled projector, feeds the fixed road and intersection layout
 * into initMap, and places door, avenue and cafe locations on it. Cars come from a
 * RandomCarFactory, and ghosts spawn at seven fixed points. doDispose cancels an armature load
 * that is still running and frees the sprite tree.
 */
package yo.lib.gl.town.streetlife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.gl.armature.ArmatureFactoryLoadTask;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.Projector;

import yo.lib.gl.landscape.NewYearLandscape;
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
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class TownStreetLife extends StreetLife {
	/**
	 * The first six entries are streets and car streets, and the last four are avenues. Each car
	 * lane's number is paired with the z value of that lane.
	 */
	private Road[] streetLayout = new Road[]{
		new CarStreet(0, 1200, 786, 763, new StreetLane[]{
				new StreetLane(1, 786, 786), new StreetLane(2, 763, 763)
				}),
		new Street(0, 1200, 805),
		new Street(260, 1160, 940),
		new CarStreet(260, 1160, 945, 945, new StreetLane[]{new StreetLane(2, 945.0f)}),
		new CarStreet(260, 1160, 1130, 1130, new StreetLane[]{new StreetLane(1, 1130.0f)}),
		new Street(260, 1160, 1150),
		
		new Avenue(295,290,10,50, 1150, 805),
		new Avenue(510,500,60,50, 940, 805),
		new Avenue(570,570,50,40, 940, 805),
		new Avenue(847,862,40,58, 1150, 805),
	};

	/**
	 * There are 22 intersections, laid out in four rows of six, five, five and six.
	 */
	private final Intersection[] intersections = new Intersection[]{
		new Intersection(0, 0),
		new Intersection(1, 0),
		new Intersection(2, 0),
		new Intersection(3, 0),
		new Intersection(4, 0),
		new Intersection(5, 0),
		
		new Intersection(0, 1),
		new Intersection(1, 1),
		new Intersection(2, 1),
		new Intersection(3, 1),
		new Intersection(4, 1),
		
		new Intersection(0, 2),
		new Intersection(1, 2),
		new Intersection(2, 2),
		new Intersection(3, 2),
		new Intersection(4, 2),
		
		new Intersection(0, 3),
		new Intersection(1, 3),
		new Intersection(2, 3),
		new Intersection(3, 3),
		new Intersection(4, 3),
		new Intersection(5, 3),
	};

	public TownStreetLife(String name) {
		super(name);
		setParallaxDistance(400);
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		CompositeTask out = new CompositeTask();
		
		YoStage stage = getYoStage();
		String actorsDiskDir = "landscape/share/actors";
		myActorsSpriteTreeLoadTask = new SpriteTreeDiskLoadTask(stage.getRenderer(), actorsDiskDir, true);
		out.add(myActorsSpriteTreeLoadTask);
		
		String manClip = getStageModel().clipDir + "/stage/man";
		myArmatureFactoryCollectionLoadTask = new ArmatureFactoryLoadTask(manClip);
		myArmatureFactoryCollectionLoadTask.setAtlas(stage.getRenderer(), "texture");
		// The kv factor scales every armature. People and the dog load at 0.35 × 1.0666667 ≈
		// 0.373, and the cat at 0.5 × 1.0666667 ≈ 0.533.
		float kv = 1.0666667f;
		myArmatureFactoryCollectionLoadTask.addArmatures(new String[]{"new_man", "woman", "girl", "boy"}, 0.35f * kv);
		String animalsClip = getStageModel().clipDir + "/stage/animals";
		myArmatureFactoryCollectionLoadTask.addArmatures(new String[]{animalsClip + "/cat"}, kv * 0.5f);
		myArmatureFactoryCollectionLoadTask.addArmatures(new String[]{animalsClip + "/dog"}, 0.35f * kv);
		
		out.add(myArmatureFactoryCollectionLoadTask);
		// A load that finished without being cancelled must have produced armatureFactoryCollection, otherwise
		// the assertion fires; cancelled or failed loads are dropped from the composite task.
		myArmatureFactoryCollectionLoadTask.setOnFinishCallback((event) -> {
			// The else branch runs both when the load was cancelled and when it succeeded, so the
			// task leaves the composite either way unless the assertion fires.
			if (!event.getTypedTarget().isCancelled() && myArmatureFactoryCollectionLoadTask.armatureFactoryCollection == null) {
				AppLog.assertNow();
			} else {
				out.removeChild(myArmatureFactoryCollectionLoadTask);
			}
		});
		
		return out;
	}
	
	@Override
	protected void doStart() {
		super.doStart();
		float vectorScale = getVectorScale();

		myActorsSpriteTree = myActorsSpriteTreeLoadTask.getTree();
		myActorsSpriteTree.getTextureFactory().setFiltering(2);
		// Both load tasks are cleared once their results are taken. This means doDispose only
		// cancels an armature load if doStart never got this far.
		myActorsSpriteTreeLoadTask = null;

		setArmatureFactoryCollection(myArmatureFactoryCollectionLoadTask.armatureFactoryCollection);
		myArmatureFactoryCollectionLoadTask = null;
		
		// The projector is set up from coordinates in vector units multiplied by vectorScale, with
		// the horizon at 760 units, but it is left disabled.
		Projector projector = new Projector();
		projector.setup(1061 * vectorScale, 1150 * vectorScale, 1179 * vectorScale, 775 * vectorScale);
		projector.setHorizon(760 * getVectorScale());
		projector.setEnabled(false);
		this.projector = projector;
		initMap(streetLayout, intersections);
		identityVolumeZ = streets.get(1).z2;
		
		// setupLocations reads roads, streets and avenues, so it must come after initMap has been
		// given the layout.
		setupLocations();
	}
	
	@Override
	protected void doDispose() {
		// The armature load is cancelled only while it is still running. Its finish callback sees
		// the cancellation and skips the assertion.
		if (myArmatureFactoryCollectionLoadTask != null && myArmatureFactoryCollectionLoadTask.isRunning()) {
			myArmatureFactoryCollectionLoadTask.cancel();
		}
		
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}
		super.doDispose();
	}

	private void setupLocations() {
		float vectorScale = getVectorScale();

		// Roads index 1 is the plain Street at z 805 in streetLayout. Door locations are tied to
		// it and to the first car lane.
		Street street = (Street) roads.get(1);
		CarStreet carStreet = (CarStreet) streets.get(0);
		StreetLane lane = carStreet.lanes[0];

		NewYearLandscape landscape = (NewYearLandscape)getLandscape();
		List<StreetLocation> locations = Arrays.asList(
			new StreetDoorLocation(this, landscape.cafeProvider.pizza.door, "pizza", street, carStreet),
			new StreetDoorLocation(this, landscape.cafeProvider.house2.door, "house2", street, carStreet),
			new StreetDoorLocation(this, landscape.cafeProvider.cafe1.door, "cafe1", street, carStreet),
			new StreetDoorLocation(this, landscape.cafeProvider.cafe2.door, "cafe2", street, carStreet),
			new StreetDoorLocation(this, landscape.cafeProvider.fineFoods.door, "fineFoods", street, carStreet),
			new StreetDoorLocation(this, landscape.cafeProvider.shoes.door, "shoes", street, carStreet)
		);

		// The six shop and house doors become the lane's points of interest, in the order listed.
		lane.pois = locations;
		Cafe cafe = createCafe();
		setCafe(cafe);

		int n = locations.size();
		for (int i = 0; i < n; i++) {
			// Each door location is cast to GateLocation and registered as both a gate and an
			// entrance.
			addGateLocation((GateLocation) locations.get(i));
			addEntranceLocation((GateLocation) locations.get(i));
		}

		// Avenues 0, 1 and 3 each get a single big-threat point 225 metres along, converted to
		// pixels with the view's pixels-per-metre. Avenue 2 gets none.
		Avenue avenue = avenues.get(0);
		avenue.pois = new ArrayList<StreetLocation>();
		StreetLocation l = new StreetLocation();
		l.z = 225 * getLandscapeView().getPixelsPerMeter();
		l.bigThreat = true;
		avenue.pois.add(l);
		
		avenue = avenues.get(1);
		avenue.pois = new ArrayList<StreetLocation>();
		l = new StreetLocation();
		l.z = 225 * getLandscapeView().getPixelsPerMeter();
		l.bigThreat = true;
		avenue.pois.add(l);
		
		avenue = avenues.get(3);
		avenue.pois = new ArrayList<StreetLocation>();
		l = new StreetLocation();
		l.z = 225 * getLandscapeView().getPixelsPerMeter();
		l.bigThreat = true;
		avenue.pois.add(l);
	}

	private Cafe createCafe() {
		NewYearLandscape landscape = (NewYearLandscape)getLandscape();
		float vectorScale = getVectorScale();
		Street street = streets.get(1);
		Cafe cafe = new Cafe(this);
		cafe.name = "cafe";
		// The cafe shares the room of the cafe1 building, which is also a door location above.
		cafe.setRoom(landscape.cafeProvider.cafe1.getRoom());

		CafeTable table = new CafeTable("table1");
		cafe.addTable(table);

		// Chair positions are authored in vector units and multiplied by vectorScale, like the
		// projector setup.
		CafeChairLocation chair = new CafeChairLocation("chair1", street, 335 * vectorScale, 825 * vectorScale, 337 * vectorScale, 1139 * vectorScale, 1);
		chair.cafe = cafe;
		chair.table = table;
		cafe.addChair(chair);

		table = new CafeTable("table2");
		cafe.addTable(table);

		chair = new CafeChairLocation("chair2", street, 360 * vectorScale, 825 * vectorScale, 358 * vectorScale, 1140.5f * vectorScale, 2);
		chair.cafe = cafe;
		// Table2 gets chair2 and chair3, each linked back to the table and the cafe.
		table.chairs.add(chair);
		chair.table = table;
		cafe.addChair(chair);

		chair = new CafeChairLocation("chair3", street, 391 * vectorScale, 825 * vectorScale, 394 * vectorScale, 1140.5f * vectorScale, 1);
		chair.cafe = cafe;
		table.chairs.add(chair);
		chair.table = table;
		cafe.addChair(chair);

		return cafe;
	}
	
	@Override
	protected CarsController doCreateCarsController() {
		CarsController out = new CarsController(this);
		// Each car the controller spawns comes from the weighted table in RandomCarFactory.
		out.setFactory(new RandomCarFactory(this));
		return out;
	}

	@Override
	protected GhostsController doCreateGhostsController() {
		GhostsController out = new GhostsController(this);
		// The seven ghost spawn points are given as x and z pairs in vector units.
		out.vectorPoints = new LandscapePoint[]{
				LandscapePoint.xz(607, 1103),
				LandscapePoint.xz(139, 1168.65f),
				LandscapePoint.xz(979.6f, 1160.6f),
				LandscapePoint.xz(588.5f, 1141.6f),
				LandscapePoint.xz(606.5f, 1059.55f),
				LandscapePoint.xz(521.5f, 1111.6f),
				LandscapePoint.xz(704.55f, 1198.6f),
				};
		return out;
	}
}
