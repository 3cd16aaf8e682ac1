/*
 * Spawns walkers on the walkway streets of its host and seats men in cafe chairs. The base spawn
 * controller times the calls; this class picks a random walkway, a start (an end of the street or
 * any point on it), and a destination. A walker goes either to a free entrance gate on the same
 * street or one man-width past the street end he faces. The target count of people comes from the
 * host's local hour. The Moroz controller is created only on first request and is disposed along
 * with this one.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.FloatRange;

import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * Brings people into the town: they come in at an end of a walkway (or out of a door) and walk to
 * the other end or to a door, more of them in the day than at night. It also seats people at the
 * cafe.
 */
public class MenController extends AbstractStreetSpawnController {
	/**
	 * Bounds handed to the base controller as its delay range between spawns.
	 */
	private static final FloatRange DELAY_RANGE = new FloatRange(2000, 12000);
	/**
	 * Share of walkers that head for a door instead of the street's end.
	 */
	public static final float DOOR_SHARE = 0.2f;

	private final ClassicManFactory myFactory;
	/**
	 * Stays null until getMorozClausController is first called.
	 */
	private MorozClausController myMorozClausController;

	public MenController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
		myFactory = new ClassicManFactory(host.getCreatureContext());
	}

	@Override
	protected void doDispose() {
		if (myMorozClausController != null) {
			myMorozClausController.dispose();
			myMorozClausController = null;
		}
		// The factory is disposed last, after the Moroz controller it does not own.
		myFactory.dispose();
	}

	public ClassicManFactory getFactory() {
		return myFactory;
	}

	public MorozClausController getMorozClausController() {
		// Created on first use, so a town that never asks for it never builds one.
		if (myMorozClausController == null) myMorozClausController = new MorozClausController(myHost);
		return myMorozClausController;
	}

	/**
	 * People in the town at a local hour: few at night, most in the day.
	 */
	public static int findSaturateCount(float hour) {
		// For example, hour 5.9 or 23 gives 1, hour 7.5 gives 3, hour 12 gives 6 and hour 21 gives
		// 3; the hour 20 itself already falls in the evening band.
		if (hour < 6 || hour >= 23) return 1;
		if (hour < 8) return 3;
		if (hour < 20) return 6;
		return 3;
	}

	@Override
	protected int doProvideSaturateCount() {
		// Reads the host's moment on every call, so the target count follows the clock.
		return findSaturateCount(myHost.stageModel.moment.getLocalRealHour());
	}

	public void saturate(int count) {
		// Each call passes false to the base spawn, so these men start anywhere along a street,
		// not at its ends.
		for (int i = 0; i < count; i++) spawn(false);
	}

	@Override
	protected void doSpawn(boolean isEntrance) {
		// Returning here also keeps randomiseStreet from indexing an empty list.
		if (myHost.manStreetIndices.isEmpty()) return;
		Man man = myFactory.createForType(ClassicManFactory.ANYONE);
		// When the factory gives no man, nothing is spawned.
		if (man == null) return;
		man.randomise();
		Street street = randomiseStreet();
		StreetLocation start = isEntrance ? randomiseStreetEntrance(street) : randomiseStreetLocation(street);
		// Keeps the start's direction and picks 1 or 2 at random only when it is 0; the choice is
		// written back before the man is placed, so he faces the way he will walk.
		int direction = start.direction != 0 ? start.direction : (Math.random() < 0.5 ? 1 : 2);
		start.direction = direction;
		man.selectStreetLocation(start);
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		route.add(start);
		// About one walker in five tries a door; when no free gate exists on this street he falls
		// back to walking to the street end.
		GateLocation door = Math.random() < DOOR_SHARE ? findFreeGate(street) : null;
		if (door != null) {
			route.add(door);
		} else {
			StreetLocation end = new StreetLocation();
			end.road = street;
			// The end sits one man-width past the end he faces: on a street with x1=0, x2=500 and
			// a man 20 wide, direction 2 gives anchor 2 at x=520 and direction 1 gives anchor 1 at
			// x=-20.
			end.anchor = direction == 2 ? 2 : 1;
			end.x = direction == 2 ? street.x2 + man.getWidth() : street.x1 - man.getWidth();
			// The same depth as the start keeps the walk straight along the street.
			end.z = start.z;
			route.add(end);
		}
		ManRouteScript script = new ManRouteScript(man, route);
		script.startFromCurrentLocation = true;
		// The man already stands at the start, placed by selectStreetLocation, so the list is left
		// holding only the destination.
		route.remove(0);
		man.autoDisposeOnExit = true;
		man.runScript(script);
	}

	private GateLocation findFreeGate(Street street) {
		// Only entrance locations are searched, and the first free one on this street wins, so the
		// choice follows list order rather than distance.
		for (GateLocation gate : myHost.getEntranceLocations()) {
			if (gate.road == street && !gate.isBusy()) return gate;
		}
		return null;
	}

	public Street randomiseStreet() {
		int n = myHost.manStreetIndices.size();
		// Math.random() * n lies in [0, n), so the cast gives a uniform index from 0 to n - 1;
		// callers must make sure n is not 0.
		int index = myHost.manStreetIndices.get((int) (Math.random() * n));
		return myHost.streets.get(index);
	}

	/**
	 * Coming in at either end of the street, heading inwards.
	 */
	public StreetLocation randomiseStreetEntrance(Street street) {
		return randomiseStreetEntrance(street, Math.random() < 0.5 ? 1 : 2);
	}

	/**
	 * Coming in at an end of the street (anchor 1: left, 2: right), heading inwards.
	 */
	public StreetLocation randomiseStreetEntrance(Street street, int anchor) {
		StreetLocation location = new StreetLocation();
		location.road = street;
		location.anchor = anchor;
		// Anchor 1 starts at x1 facing direction 2, and any other anchor starts at x2 facing
		// direction 1, so the man always walks inwards.
		location.x = anchor == 1 ? street.x1 : street.x2;
		location.z = street.randomiseZ();
		location.direction = anchor == 1 ? 2 : 1;
		return location;
	}

	/**
	 * Somewhere along the street, facing either way.
	 */
	public StreetLocation randomiseStreetLocation(Street street) {
		StreetLocation location = new StreetLocation();
		location.road = street;
		// Anchor stays 0, since this point belongs to neither end.
		location.x = street.randomiseX();
		location.z = street.randomiseZ();
		location.direction = Math.random() < 0.5 ? 1 : 2;
		return location;
	}

	/**
	 * Seats a new man at the chair: he is placed at its seat, facing its way, sitting.
	 */
	public Man spawnManInChair(CafeChairLocation chair) {
		// A null chair, or a factory that gives no sitting man, returns null and leaves the chair
		// free.
		if (chair == null) return null;
		Man man = myFactory.createForType(ClassicManFactory.FOR_SIT);
		if (man == null) return null;
		man.randomise();
		StreetLocation seat = new StreetLocation();
		// No road is set on this location; only the seat point and the chair's direction place the
		// man.
		seat.x = chair.seatX;
		seat.z = chair.seatZ;
		seat.direction = chair.direction;
		man.selectStreetLocation(seat);
		man.getBody().selectArmature("Sit");
		chair.setBusy(true);
		return man;
	}
}
