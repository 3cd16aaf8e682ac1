/*
 * Holds the map and the actors of a town landscape part. initMap scales the layout roads into
 * pixels and sorts them into streets (with separate index lists for walkways and car streets) and
 * avenues, then links intersections to both of their roads. On attach it creates the particle
 * manager and every spawn controller and starts them; cars and ghosts come only when a subclass
 * hook returns a controller. On detach it disposes the controllers in reverse order, clears and
 * disposes every actor, and then releases the particle manager. Actors live both in myActors and,
 * while the content container exists, as its children.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.armature.ArmatureFactoryCollection;
import rs.lib.gl.armature.ArmatureFactoryLoadTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.ParticleManager;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * The life of a town landscape: its map of streets (walkways and car streets) and avenues, the
 * actors on them (people, animals, cars), and the controllers that bring them in and out. A
 * subclass loads the actors' art, builds the map with initMap() and places doors and the cafe.
 */
public class StreetLife extends LandscapePart {
	/**
	 * Static, so one switch covers every street life; MotorbikesController checks it before
	 * spawning.
	 */
	public static boolean SPAWN_CARS = true;

	/**
	 * Every layout road, in layout order, whatever its kind.
	 */
	public final ArrayList<Road> roads = new ArrayList<Road>();
	/**
	 * Holds walkways and car streets together; manStreetIndices and carStreetIndices are positions
	 * in this list, not in roads.
	 */
	public final ArrayList<Street> streets = new ArrayList<Street>();
	public final ArrayList<Avenue> avenues = new ArrayList<Avenue>();
	public final ArrayList<Integer> manStreetIndices = new ArrayList<Integer>();
	public final ArrayList<Integer> carStreetIndices = new ArrayList<Integer>();
	public Projector projector;
	/**
	 * Depth at which sounds of the street play at their own volume.
	 */
	public float identityVolumeZ = Float.NaN;

	protected SpriteTree myActorsSpriteTree;
	protected SpriteTreeDiskLoadTask myActorsSpriteTreeLoadTask;
	protected ArmatureFactoryLoadTask myArmatureFactoryCollectionLoadTask;

	private ArmatureFactoryCollection myArmatureFactoryCollection;
	private CreatureContext myCreatureContext;
	private final ArrayList<Actor> myActors = new ArrayList<Actor>();
	private final ArrayList<GateLocation> myGateLocations = new ArrayList<GateLocation>();
	private final ArrayList<GateLocation> myEntranceLocations = new ArrayList<GateLocation>();
	private Cafe myCafe;
	private ParticleManager myParticleManager;
	private MenController myMenController;
	private CatsController myCatController;
	private DogWalkersController myDogWalkersController;
	private BikesController myBikesController;
	private MotorbikesController myMotorbikesController;
	private CarsController myCarsController;
	private GhostsController myGhostsController;

	public StreetLife(String path) {
		super(path);
		myCreatureContext = new CreatureContext(this);
	}

	/**
	 * Builds the map from the layout (vector units, scaled to pixels here): streets and car
	 * streets in layout order, then avenues, and links each intersection to its street and avenue.
	 */
	protected void initMap(Road[] layout, Intersection[] intersections) {
		// Roads are scaled in place, so passing the same road objects to a second call would scale
		// them again.
		float vs = getVectorScale();
		roads.clear();
		streets.clear();
		avenues.clear();
		manStreetIndices.clear();
		carStreetIndices.clear();
		for (Road road : layout) {
			road.scale(vs);
			roads.add(road);
			// Avenues are tested first, so the else-if keeps them out of streets.
			if (road instanceof Avenue) {
				avenues.add((Avenue) road);
			} else if (road instanceof Street) {
				// Layout [Street A, CarStreet B, Avenue C, Street D] gives streets [A, B, D],
				// manStreetIndices [0, 2], carStreetIndices [1] and avenues [C].
				int index = streets.size();
				streets.add((Street) road);
				if (road instanceof CarStreet) carStreetIndices.add(index);
				else manStreetIndices.add(index);
			}
		}
		for (Intersection intersection : intersections) {
			// An intersection whose index falls past either list is skipped and keeps null roads.
			if (intersection.streetIndex >= streets.size() || intersection.avenueIndex >= avenues.size()) continue;
			intersection.street = streets.get(intersection.streetIndex);
			intersection.avenue = avenues.get(intersection.avenueIndex);
			// The intersection is added to both roads so either one can find its crossings.
			intersection.avenue.intersections.add(intersection);
			intersection.street.intersections.add(intersection);
		}
	}

	@Override
	protected void doAfterAttach() {
		super.doAfterAttach();
		// Created after super.doAfterAttach, because it needs the landscape view.
		myParticleManager = new ParticleManager(getLandscapeView());
		myMenController = new MenController(this);
		myCatController = new CatsController(this);
		myDogWalkersController = new DogWalkersController(this);
		myBikesController = new BikesController(this);
		myMotorbikesController = new MotorbikesController(this);
		// The hooks may return null, so the starts below are guarded for these two only.
		myCarsController = doCreateCarsController();
		myGhostsController = doCreateGhostsController();
		myMenController.start();
		myCatController.start();
		myDogWalkersController.start();
		myBikesController.start();
		myMotorbikesController.start();
		if (myCarsController != null) myCarsController.start();
		if (myGhostsController != null) myGhostsController.start();
	}

	@Override
	protected void doDetach() {
		// Disposal runs in the reverse order of creation, and the actors are cleared only after
		// every controller is stopped, so none spawns into a cleared town.
		if (myGhostsController != null) myGhostsController.dispose();
		if (myCarsController != null) myCarsController.dispose();
		myMotorbikesController.dispose();
		myBikesController.dispose();
		myDogWalkersController.dispose();
		myCatController.dispose();
		myMenController.dispose();
		myGhostsController = null;
		myCarsController = null;
		clear();
		if (myParticleManager != null) {
			myParticleManager.dispose();
			myParticleManager = null;
		}
		super.doDetach();
	}

	/**
	 * Returns null, meaning no cars; a subclass overrides it to supply them.
	 */
	protected CarsController doCreateCarsController() {
		return null;
	}

	/**
	 * Returns null, meaning no ghosts; a subclass overrides it to supply them.
	 */
	protected GhostsController doCreateGhostsController() {
		return null;
	}

	public void setArmatureFactoryCollection(ArmatureFactoryCollection value) {
		myArmatureFactoryCollection = value;
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}

	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	public void addActor(Actor actor) {
		// Duplicates are ignored; when there is no content container yet, the actor is only
		// tracked and not displayed.
		if (myActors.contains(actor)) return;
		myActors.add(actor);
		DisplayObjectContainer c = getContentContainer();
		if (c != null) c.addChild(actor);
	}

	public void removeActor(Actor actor) {
		if (!myActors.remove(actor)) return;
		// The actor is detached from whatever parent holds it, not only the content container.
		if (actor.parent != null) actor.parent.removeChild(actor);
	}

	public boolean isChild(Actor actor) {
		return myActors.contains(actor);
	}

	public ArrayList<Actor> getActors() {
		// The live list, not a copy.
		return myActors;
	}

	/**
	 * Takes every actor off the streets and disposes it.
	 */
	public void clear() {
		// The snapshot is taken and myActors emptied before any dispose, so an actor whose dispose
		// calls removeActor finds nothing and returns.
		ArrayList<Actor> actors = new ArrayList<Actor>(myActors);
		myActors.clear();
		// Roads are cleared with their clear method, which fires no removal events.
		for (Road road : roads) road.clear();
		for (Actor actor : actors) {
			if (actor.parent != null) actor.parent.removeChild(actor);
			// Actors that are already disposed are detached but not disposed twice.
			if (!actor.isDisposed()) actor.dispose();
		}
	}

	public void addGateLocation(GateLocation location) {
		// Gates and entrances are kept in separate lists; MenController picks doors only from the
		// entrance list.
		myGateLocations.add(location);
	}

	public void addEntranceLocation(GateLocation location) {
		myEntranceLocations.add(location);
	}

	public ArrayList<GateLocation> getGateLocations() {
		return myGateLocations;
	}

	public ArrayList<GateLocation> getEntranceLocations() {
		return myEntranceLocations;
	}

	public void setCafe(Cafe cafe) {
		myCafe = cafe;
	}

	public Cafe getCafe() {
		return myCafe;
	}

	public ParticleManager getParticleManager() {
		return myParticleManager;
	}

	public MenController getMenController() {
		return myMenController;
	}

	public CatsController getCatController() {
		return myCatController;
	}

	public DogWalkersController getDogWalkersController() {
		return myDogWalkersController;
	}

	public BikesController getBikesController() {
		return myBikesController;
	}

	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}

	public CarsController getCarsController() {
		return myCarsController;
	}

	public GhostsController getGhostsController() {
		return myGhostsController;
	}
}
