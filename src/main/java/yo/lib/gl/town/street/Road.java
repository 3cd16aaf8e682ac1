/*
 * Models a segment that actors travel along and keeps the list of actors on it. Adding or removing
 * an actor fires an event with a null payload, but only when the list actually changes. initMap
 * calls scale once to turn the layout units into pixels.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.actor.Actor;

/**
 * A way actors move along, from (x1, z1) to (x2, z2) in landscape units (vector units until the
 * street life scales its map to pixels). It keeps the actors on it and tells when one comes or
 * goes.
 */
public class Road {
	public float x1;
	public float z1;
	public float x2;
	public float z2;
	public final ArrayList<Intersection> intersections = new ArrayList<Intersection>();
	/**
	 * Dispatched with null, so listeners learn only that the set changed and must read getActors
	 * for details.
	 */
	public EventDispatcher<Event> onActorAdded = new EventDispatcher<Event>();
	public EventDispatcher<Event> onActorRemoved = new EventDispatcher<Event>();
	private final ArrayList<Actor> myActors = new ArrayList<Actor>();

	public Road(float x1, float z1, float x2, float z2) {
		this.x1 = x1;
		this.z1 = z1;
		this.x2 = x2;
		this.z2 = z2;
	}

	/**
	 * Scales the road's coordinates (vector units to pixels).
	 */
	public void scale(float k) {
		// Changes the fields in place; scaling the same road twice multiplies by k twice.
		x1 *= k;
		z1 *= k;
		x2 *= k;
		z2 *= k;
	}

	public void add(Actor actor) {
		// Duplicate adds are ignored and fire no event.
		if (myActors.contains(actor)) return;
		myActors.add(actor);
		onActorAdded.dispatch(null);
	}

	public void remove(Actor actor) {
		// Removing an actor that is not on the road fires no event.
		if (!myActors.remove(actor)) return;
		onActorRemoved.dispatch(null);
	}

	public ArrayList<Actor> getActors() {
		// The live list, not a copy; changes made to it bypass the events.
		return myActors;
	}

	public void clear() {
		// Clears the list without firing onActorRemoved.
		myActors.clear();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " x1=" + x1 + ", z1=" + z1 + ", x2=" + x2 + ", z2=" + z2;
	}
}
